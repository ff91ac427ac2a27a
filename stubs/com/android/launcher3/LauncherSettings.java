// A small stand-in for the launcher's LauncherSettings: the two item containers.
package com.android.launcher3;

public final class LauncherSettings {
    public static final class Favorites {
        public static final int CONTAINER_DESKTOP = -100;
        public static final int CONTAINER_HOTSEAT = -101;
    }
}
