/*
 * Keeps a fixed set of broadcast action strings and tells whether one action is among them.
 */
package com.seltatra.gaia.client.broadcast;

import android.content.Intent;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Actions that only the system may broadcast; a guest sending one is refused. */
public final class ProtectedBroadcasts {

    /**
     * Built once at class load and never changed afterwards. Lookup is exact and case-sensitive,
     * so an action must equal one of these strings to match.
     */
    private static final Set<String> ACTIONS = new HashSet<>(Arrays.asList(
            Intent.ACTION_SCREEN_OFF,
            Intent.ACTION_SCREEN_ON,
            Intent.ACTION_USER_PRESENT,
            Intent.ACTION_TIME_TICK,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_LOCKED_BOOT_COMPLETED,
            Intent.ACTION_PACKAGE_INSTALL,
            Intent.ACTION_PACKAGE_ADDED,
            Intent.ACTION_PACKAGE_REPLACED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_PACKAGE_REMOVED,
            Intent.ACTION_PACKAGE_FULLY_REMOVED,
            Intent.ACTION_PACKAGE_CHANGED,
            Intent.ACTION_PACKAGE_RESTARTED,
            Intent.ACTION_PACKAGE_DATA_CLEARED,
            Intent.ACTION_PACKAGE_FIRST_LAUNCH,
            Intent.ACTION_PACKAGE_NEEDS_VERIFICATION,
            Intent.ACTION_PACKAGE_VERIFIED,
            Intent.ACTION_UID_REMOVED,
            Intent.ACTION_CONFIGURATION_CHANGED,
            Intent.ACTION_LOCALE_CHANGED,
            Intent.ACTION_BATTERY_CHANGED,
            Intent.ACTION_BATTERY_LOW,
            Intent.ACTION_BATTERY_OKAY,
            Intent.ACTION_POWER_CONNECTED,
            Intent.ACTION_POWER_DISCONNECTED,
            Intent.ACTION_SHUTDOWN,
            Intent.ACTION_DEVICE_STORAGE_LOW,
            Intent.ACTION_DEVICE_STORAGE_OK,
            Intent.ACTION_MANAGE_PACKAGE_STORAGE,
            Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE,
            Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE,
            Intent.ACTION_PACKAGES_SUSPENDED,
            Intent.ACTION_PACKAGES_UNSUSPENDED,
            Intent.ACTION_AIRPLANE_MODE_CHANGED,
            Intent.ACTION_DREAMING_STARTED,
            Intent.ACTION_DREAMING_STOPPED,
            Intent.ACTION_USER_FOREGROUND,
            Intent.ACTION_USER_BACKGROUND,
            Intent.ACTION_USER_UNLOCKED,
            "android.intent.action.USER_ADDED",
            "android.intent.action.USER_REMOVED",
            Intent.ACTION_REBOOT));

    /**
     * The private constructor blocks instantiation; the class is used only through its static
     * method.
     */
    private ProtectedBroadcasts() {
    }

    /**
     * Example: Intent.ACTION_BOOT_COMPLETED gives true, and an app-defined action such as
     * "com.example.PING" gives false.
     */
    public static boolean isProtected(String action) {
        // A null action returns false without consulting the set.
        return action != null && ACTIONS.contains(action);
    }
}
