package com.seltatra.gaia.client.framework;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Google framework packages, which other apps depend on; a guest copy of one is always taken from
 * the device.
 */
public final class FrameworkPackages {

    private static final Set<String> FRAMEWORK_PACKAGES = new HashSet<>(Arrays.asList(
            "com.google.android.gms",
            "com.google.android.gsf",
            "com.google.android.gsf.login",
            "com.android.vending"
    ));

    /** Packages that must run in the helper's bitness whatever libraries they ship; none so far. */
    private static final Set<String> SPECIAL_ABI_PACKAGES = new HashSet<>();

    private FrameworkPackages() {
    }

    public static boolean isFrameworkPackage(String packageName) {
        return FRAMEWORK_PACKAGES.contains(packageName);
    }

    public static boolean isSpecialAbiPackage(String packageName) {
        return SPECIAL_ABI_PACKAGES.contains(packageName);
    }
}
