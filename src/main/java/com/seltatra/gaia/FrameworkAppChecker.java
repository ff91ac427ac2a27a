package com.seltatra.gaia;

import com.seltatra.gaia.client.framework.FrameworkPackages;

public final class FrameworkAppChecker {

    private FrameworkAppChecker() {
    }

    /**
     * A required framework package that fails to install does not block the app that needs it:
     * the app can still reach the device's own copy.
     */
    public static boolean canSkipDependency(String packageName) {
        return FrameworkPackages.isFrameworkPackage(packageName);
    }
}
