package com.seltatra.gaia.client.core;

import android.app.ActivityThread;
import android.content.pm.PackageManager;

/**
 * Minimal form for the hider: only the members it calls. The container's own MirrorController,
 * with the same contract, replaces this file.
 */
public class MirrorController {
    private static final MirrorController INSTANCE = new MirrorController();

    public static MirrorController getInstance() {
        return INSTANCE;
    }

    /**
     * True when the package is installed on the device; an app with no native libraries is
     * supported too.
     */
    public boolean isPackageSupported(String pkg) {
        try {
            ActivityThread.currentApplication().getPackageManager().getApplicationInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
