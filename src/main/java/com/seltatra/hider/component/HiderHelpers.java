/*
 * Fixed answers: both checks return true, and reset and release do nothing.
 */
package com.seltatra.hider.component;

public final class HiderHelpers {
    private static boolean isEnabled() {
        return true;
    }

    private static boolean isReady() {
        return true;
    }

    private static void reset() {
    }

    private static void release() {
    }
}
