package com.seltatra.gaia.helper.compat;

/** Hidden constants of android.app.ActivityManager (values of android-all 15). */
public final class ActivityManagerCompat {

    /** ActivityManager.START_INTENT_NOT_RESOLVED */
    public static final int START_INTENT_NOT_RESOLVED = -91;
    /** ActivityManager.START_CANCELED */
    public static final int START_CANCELED = -96;

    private ActivityManagerCompat() {
    }
}
