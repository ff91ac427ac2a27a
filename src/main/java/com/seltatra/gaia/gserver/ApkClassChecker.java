/*
 * Scans one installed apk once and records two things: the native library directory names it
 * offers and the files its classes can be read from. Callers then query these through hasDir,
 * hasClasses and classFiles. scan reads the zip entries first, then lists the lib/ and oat/<isa>/
 * directories beside the apk. If the zip cannot be opened, the failure is logged and the directory
 * scan still runs.
 */
package com.seltatra.gaia.gserver;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.helper.compat.NativeLibraryHelperCompat;
import com.seltatra.gaia.helper.utils.DexChecker;
import com.seltatra.gaia.helper.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * What an installed apk offers: its native library directories (in the apk or extracted beside
 * it) and the files its classes can be read from (dex in the apk, or the vdex/odex files the
 * system compiled into oat/&lt;isa&gt;/ beside it).
 */
final class ApkClassChecker {
    private static final String LOG_TAG = TagUtils.getTag(ApkClassChecker.class);

    /**
     * Holds both ABI names and instruction-set names (for example arm64-v8a and arm64), so hasDir
     * matches either spelling. The set absorbs the many repeats that come from one entry per
     * library.
     */
    private final Set<String> dirs = new HashSet<>();
    /**
     * The apk comes first when it has a dex entry, then readable oat files in directory-listing
     * order.
     */
    private final List<File> classFiles = new ArrayList<>();

    private ApkClassChecker() {
    }

    static ApkClassChecker scan(File apk) {
        ApkClassChecker checker = new ApkClassChecker();
        try (ZipFile zip = new ZipFile(apk)) {
            boolean hasDex = false;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                if (DexChecker.isDexEntry(name)) {
                    hasDex = true;
                } else if (name.startsWith("lib/") && name.indexOf('/', 4) > 4) {
                    // The check indexOf('/', 4) > 4 needs a non-empty ABI segment. For
                    // lib/arm64-v8a/libx.so the slash is at 13, so abi is arm64-v8a. An entry like
                    // lib//x has its slash at 4 and is skipped.
                    String abi = name.substring(4, name.indexOf('/', 4));
                    checker.dirs.add(abi);
                    checker.dirs.add(NativeLibraryHelperCompat.abiDirName(abi));
                }
            }
            // The apk is added once, however many dex entries it holds.
            if (hasDex) {
                checker.classFiles.add(apk);
            }
        } catch (IOException e) {
            Logger.warn(LOG_TAG, "scan " + apk + " failed", e);
        }
        // This runs even when the zip could not be read, so extracted libraries and compiled files
        // are still found.
        File parent = apk.getParentFile();
        if (parent != null) {
            // list() returns null when lib is missing or is not a directory. Otherwise each name
            // in it, such as arm64, counts as a directory.
            String[] libDirs = new File(parent, "lib").list();
            if (libDirs != null) {
                for (String dir : libDirs) {
                    checker.dirs.add(dir);
                }
            }
            File[] isaDirs = new File(parent, "oat").listFiles();
            if (isaDirs != null) {
                for (File isaDir : isaDirs) {
                    // Only one level below oat/ is searched. listFiles() returns null for a plain
                    // file, which is then skipped.
                    File[] files = isaDir.listFiles();
                    if (files == null) {
                        continue;
                    }
                    for (File file : files) {
                        // Files this process cannot read are left out.
                        if (file.canRead() && (file.getName().endsWith(".vdex") || file.getName().endsWith(".odex"))) {
                            checker.classFiles.add(file);
                        }
                    }
                }
            }
        }
        return checker;
    }

    boolean hasDir(String abiDir) {
        return dirs.contains(abiDir);
    }

    boolean hasClasses() {
        return !classFiles.isEmpty();
    }

    List<File> classFiles() {
        // Returns the live list, not a copy.
        return classFiles;
    }
}
