package com.seltatra.gaia.helper.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.seltatra.gaia.server.pm.PackageG;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public final class PkgUtils {

    /** How much an app needs a related app. */
    public enum DependStatus {
        MUST,
        OPTIONAL
    }

    private PkgUtils() {
    }

    public static boolean isSystemApp(ApplicationInfo info) {
        return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    public static boolean isSystemApp(PackageInfo info) {
        return info.applicationInfo != null && isSystemApp(info.applicationInfo);
    }

    /** The base apk of an installed app. */
    public static String baseApkOf(ApplicationInfo info) {
        return info.sourceDir;
    }

    /**
     * The split apks beside a base apk, named split_*.apk as in an installed app's directory, or
     * null if there are none.
     */
    public static String[] findSplitApk(String apkPath) {
        File base = new File(apkPath);
        File[] files = base.getParentFile() == null ? null : base.getParentFile().listFiles();
        if (files == null) {
            return null;
        }
        List<String> splits = new ArrayList<>();
        for (File file : files) {
            if (file.isFile() && file.getName().startsWith("split_") && file.getName().endsWith(".apk")) {
                splits.add(file.getAbsolutePath());
            }
        }
        return splits.isEmpty() ? null : splits.toArray(new String[0]);
    }

    /** The packages an app needs installed beside it: the static shared libraries it uses. */
    public static LinkedHashMap<String, DependStatus> getDependencies(PackageG pkg) {
        LinkedHashMap<String, DependStatus> deps = new LinkedHashMap<>();
        if (pkg.usesStaticLibraries != null) {
            for (String lib : pkg.usesStaticLibraries) {
                deps.put(lib, DependStatus.MUST);
            }
        }
        return deps;
    }
}
