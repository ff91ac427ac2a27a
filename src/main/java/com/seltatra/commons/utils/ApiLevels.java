package com.seltatra.commons.utils;

import android.os.Build;

/**
 * Platform level checks by API number.
 */
public final class ApiLevels {

    private ApiLevels() {
    }

    private static boolean atLeast(int api) {
        return Build.VERSION.SDK_INT >= api;
    }

    public static boolean atLeastApi18() {
        return atLeast(18);
    }

    public static boolean atLeastApi19() {
        return atLeast(19);
    }

    public static boolean atLeastApi21() {
        return atLeast(21);
    }

    public static boolean atLeastApi23() {
        return atLeast(23);
    }

    public static boolean atLeastApi24() {
        return atLeast(24);
    }

    public static boolean atLeastApi25() {
        return atLeast(25);
    }

    public static boolean atLeastApi26() {
        return atLeast(26);
    }

    public static boolean atLeastApi27() {
        return atLeast(27);
    }

    public static boolean atLeastApi28() {
        return atLeast(28);
    }

    public static boolean atLeastJellyBean() {
        return atLeast(16);
    }

    public static boolean isJellyBeanOrLater() {
        return atLeast(16);
    }

    public static boolean isAtLeastO() {
        return atLeast(26);
    }

    public static boolean isAtLeastOreo() {
        return atLeast(26);
    }

    public static boolean isOreoOrLater() {
        return atLeast(26);
    }

    public static boolean atLeastApi31() {
        return atLeast(31);
    }

    /** JobScheduler came with API 21. */
    public static boolean supportsJobScheduler() {
        return atLeast(21);
    }

    /** ActivityManager holds IActivityManager in IActivityManagerSingleton from API 26. */
    public static boolean hasActivityManagerSingleton() {
        return atLeast(26);
    }

    /** Activity launches arrive as ClientTransaction callbacks from API 28. */
    public static boolean hasActivityCallbacks() {
        return atLeast(28);
    }

    /** Native libraries live in an ABI subdirectory (lib/arm64 and so on) from API 21. */
    public static boolean usesAbiSubdir() {
        return atLeast(21);
    }

    /** From API 26 ART can run an app from its apk without a compiled dex. */
    public static boolean supportsDexSkip() {
        return atLeast(26);
    }

    /** From API 29 apps can no longer run dex2oat themselves. */
    public static boolean atLeastApi29() {
        return atLeast(29);
    }
}
