package com.seltatra.gaia.helper.utils;

import com.seltatra.gaia.TagUtils;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Tells whether an apk carries dex code (classes.dex, classes2.dex, ... at its root).
 */
public final class DexChecker {
    private static final String LOG_TAG = TagUtils.getTag(DexChecker.class);

    private DexChecker() {
    }

    /** Whether the base apk or one of its splits has dex. */
    public static boolean hasDex(String apkPath, String[] splitApks) {
        if (fileHasDex(new File(apkPath))) {
            return true;
        }
        if (splitApks != null) {
            for (String split : splitApks) {
                if (fileHasDex(new File(split))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** false also when the file cannot be read as a zip. */
    public static boolean fileHasDex(File apk) {
        try (ZipFile zip = new ZipFile(apk)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                if (isDexEntry(entries.nextElement().getName())) {
                    return true;
                }
            }
        } catch (IOException e) {
            Logger.warn(LOG_TAG, "read " + apk + " failed", e);
        }
        return false;
    }

    public static boolean isDexEntry(String name) {
        return name.startsWith("classes") && name.endsWith(".dex") && name.indexOf('/') < 0;
    }
}
