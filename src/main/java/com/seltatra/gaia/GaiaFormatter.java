/*
 * Turns an Intent flags int into log text. FLAGS and NAMES are parallel arrays matched by index,
 * so an entry added to one must go into the other at the same position. formatIntentFlags walks
 * them in order, naming each set bit and clearing it from a remainder that is printed in hex when
 * anything is left.
 */
package com.seltatra.gaia;

import android.content.Intent;

/**
 * Readable text of values for logs.
 */
public final class GaiaFormatter {

    /**
     * The order here is the order of the names in the output, whatever order the bits have in the
     * int.
     */
    private static final int[] FLAGS = {
            Intent.FLAG_GRANT_READ_URI_PERMISSION,
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            Intent.FLAG_ACTIVITY_NO_HISTORY,
            Intent.FLAG_ACTIVITY_SINGLE_TOP,
            Intent.FLAG_ACTIVITY_NEW_TASK,
            Intent.FLAG_ACTIVITY_MULTIPLE_TASK,
            Intent.FLAG_ACTIVITY_CLEAR_TOP,
            Intent.FLAG_ACTIVITY_FORWARD_RESULT,
            Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP,
            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS,
            Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT,
            Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED,
            Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY,
            Intent.FLAG_ACTIVITY_NEW_DOCUMENT,
            Intent.FLAG_ACTIVITY_NO_USER_ACTION,
            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
            Intent.FLAG_ACTIVITY_NO_ANIMATION,
            Intent.FLAG_ACTIVITY_CLEAR_TASK,
            Intent.FLAG_ACTIVITY_TASK_ON_HOME,
            Intent.FLAG_ACTIVITY_RETAIN_IN_RECENTS,
    };

    private static final String[] NAMES = {
            "GRANT_READ_URI_PERMISSION",
            "GRANT_WRITE_URI_PERMISSION",
            "NO_HISTORY",
            "SINGLE_TOP",
            "NEW_TASK",
            "MULTIPLE_TASK",
            "CLEAR_TOP",
            "FORWARD_RESULT",
            "PREVIOUS_IS_TOP",
            "EXCLUDE_FROM_RECENTS",
            "BROUGHT_TO_FRONT",
            "RESET_TASK_IF_NEEDED",
            "LAUNCHED_FROM_HISTORY",
            "NEW_DOCUMENT",
            "NO_USER_ACTION",
            "REORDER_TO_FRONT",
            "NO_ANIMATION",
            "CLEAR_TASK",
            "TASK_ON_HOME",
            "RETAIN_IN_RECENTS",
    };

    private GaiaFormatter() {
    }

    /** The names of the set activity flags joined by '|', then the hex of any others. */
    public static String formatIntentFlags(int flags) {
        StringBuilder sb = new StringBuilder();
        // Starts as a copy of the input; each named bit is cleared below, so only bits absent from
        // FLAGS remain.
        int rest = flags;
        for (int i = 0; i < FLAGS.length; i++) {
            if ((flags & FLAGS[i]) != 0) {
                if (sb.length() > 0) {
                    sb.append('|');
                }
                sb.append(NAMES[i]);
                rest &= ~FLAGS[i];
            }
        }
        // Hex is added for leftover bits, or on its own when nothing matched, so 0 prints as
        // "0x0". NEW_TASK plus an unlisted bit prints "NEW_TASK|0x" followed by that bit in
        // lowercase hex without padding.
        if (rest != 0 || sb.length() == 0) {
            if (sb.length() > 0) {
                sb.append('|');
            }
            sb.append("0x").append(Integer.toHexString(rest));
        }
        return sb.toString();
    }
}
