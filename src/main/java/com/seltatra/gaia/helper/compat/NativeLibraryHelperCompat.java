/*
 * Works from device ABI lists fixed at class load and from the lib/<abi>/ entries of each apk.
 * createAbiHelper gathers the base apk and its splits into an ABIHelper. Its constructor reads the
 * ABIs the apks ship and picks a primary ABI, preferring the host's bitness, plus a secondary ABI
 * of the other bitness. ABIHelper is Parcelable, so a choice made in one process can be sent to
 * another, and copyNativeLibrary later extracts the primary ABI's libraries.
 */
package com.seltatra.gaia.helper.compat;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.helper.io.GFile;
import com.seltatra.gaia.helper.utils.FileUtils2;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.remote.ApkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Picks the ABI a guest app runs with and copies its native libraries (lib/&lt;abi&gt;/*.so) out
 * of the apk. The primary ABIs are those of the host's own bitness; the secondary ones, run by the
 * helper, those of the other bitness.
 */
public final class NativeLibraryHelperCompat {
    private static final String LOG_TAG = TagUtils.getTag(NativeLibraryHelperCompat.class);
    private static final String LIB_PREFIX = "lib/";

    /**
     * nonEmpty turns a missing or empty device list into null. primaryAbis then falls back to
     * Build.SUPPORTED_ABIS.
     */
    private static final String[] PRIMARY_ABIS = nonEmpty(TagUtils.IS_64BIT_HOST ? Build.SUPPORTED_64_BIT_ABIS : Build.SUPPORTED_32_BIT_ABIS);
    /** The ABIs of the other bitness, or null if the device has none. */
    public static final String[] SECONDARY_ABIS = nonEmpty(TagUtils.IS_64BIT_HOST ? Build.SUPPORTED_32_BIT_ABIS : Build.SUPPORTED_64_BIT_ABIS);

    private NativeLibraryHelperCompat() {
    }

    private static String[] nonEmpty(String[] abis) {
        return (abis == null || abis.length == 0) ? null : abis;
    }

    private static String[] primaryAbis() {
        return PRIMARY_ABIS != null ? PRIMARY_ABIS : Build.SUPPORTED_ABIS;
    }

    /**
     * The base apk comes first, then the splits. copyNativeLibrary copies in this same order, so a
     * library name found in a later apk overwrites the earlier copy.
     */
    public static ABIHelper createAbiHelper(ApkInfo apkInfo) {
        List<String> apks = new ArrayList<>();
        apks.add(apkInfo.apkPath);
        if (apkInfo.splitApk != null) {
            apks.addAll(Arrays.asList(apkInfo.splitApk));
        }
        return new ABIHelper(apks.toArray(new String[0]));
    }

    /** Drops nulls and repeats, keeping the order. */
    public static String[] normalizeAbis(String[] abis) {
        // LinkedHashSet keeps first-seen order. For example, [arm64-v8a, null, armeabi-v7a,
        // arm64-v8a] gives [arm64-v8a, armeabi-v7a], and null input gives an empty array.
        Set<String> result = new LinkedHashSet<>();
        if (abis != null) {
            for (String abi : abis) {
                if (abi != null) {
                    result.add(abi);
                }
            }
        }
        return result.toArray(new String[0]);
    }

    /** Whether one of abis runs in the host's own bitness. */
    public static boolean needsPrimary(String[] abis) {
        return containsAny(primaryAbis(), abis);
    }

    /** Whether one of abis runs only in the other bitness. */
    public static boolean needsSecondary(String[] abis) {
        // True only when no primary ABI matches. Example: on a 64-bit host whose device lists
        // 32-bit [armeabi-v7a, armeabi], an app with only armeabi-v7a needs the secondary side,
        // while one with arm64-v8a and armeabi-v7a does not. It is always false when the device
        // has no other bitness.
        return !needsPrimary(abis) && SECONDARY_ABIS != null && containsAny(SECONDARY_ABIS, abis);
    }

    private static boolean containsAny(String[] set, String[] abis) {
        if (set == null || abis == null) {
            return false;
        }
        for (String abi : abis) {
            // Membership is an exact string match, and a null entry in abis simply never matches.
            if (Arrays.asList(set).contains(abi)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks preferred in order, so the device's preference decides, not the apk's order. Returns
     * null when preferred is null or nothing matches.
     */
    private static String firstIn(String[] preferred, Set<String> available) {
        if (preferred == null) {
            return null;
        }
        for (String abi : preferred) {
            if (available.contains(abi)) {
                return abi;
            }
        }
        return null;
    }

    /** The instruction set directory an ABI's libraries go to, as in lib/arm64. */
    public static String abiDirName(String abi) {
        // Unmapped ABIs such as x86_64 keep their own name. A null input gives null, so a dir name
        // is null whenever its ABI was not picked.
        if (abi == null) {
            return null;
        }
        switch (abi) {
            case "arm64-v8a":
                return "arm64";
            case "armeabi":
            case "armeabi-v7a":
                return "arm";
            default:
                return abi;
        }
    }

    public static final class ABIHelper implements Parcelable {
        private String[] apkPaths;
        private String[] supportedAbis;
        private String primaryAbi;
        private String secondaryAbi;
        private String error;

        /**
         * For a process with no apk: the ABIs of the process named, the helper's for a helper
         * process and the host's otherwise.
         */
        public ABIHelper(String procName) {
            this.apkPaths = new String[0];
            // A process whose name starts with the helper package gets the other bitness's ABIs.
            // If the device has none, it falls back to the host's list. primaryAbi is the first
            // ABI of the chosen list, and secondaryAbi stays null.
            boolean helper = procName != null && procName.startsWith(TagUtils.SECONDARY_HELPER_PKG);
            this.supportedAbis = (helper && SECONDARY_ABIS != null) ? SECONDARY_ABIS : primaryAbis();
            this.primaryAbi = supportedAbis.length > 0 ? supportedAbis[0] : null;
        }

        ABIHelper(String[] apkPaths) {
            this.apkPaths = apkPaths;
            Set<String> apkAbis = new LinkedHashSet<>();
            // An apk that cannot be opened is logged and adds no ABIs. If every apk fails, the app
            // is handled like one with no native code.
            for (String apk : apkPaths) {
                try (ZipFile zip = new ZipFile(apk)) {
                    Enumeration<? extends ZipEntry> entries = zip.entries();
                    while (entries.hasMoreElements()) {
                        String name = entries.nextElement().getName();
                        // For lib/arm64-v8a/libfoo.so the search starts at index 4 and finds the
                        // slash at 13, giving arm64-v8a. Only .so entries count, so an ABI folder
                        // holding other files is ignored.
                        int slash = name.indexOf('/', LIB_PREFIX.length());
                        if (name.startsWith(LIB_PREFIX) && slash > 0 && name.endsWith(".so")) {
                            apkAbis.add(name.substring(LIB_PREFIX.length(), slash));
                        }
                    }
                } catch (IOException e) {
                    Logger.warn(LOG_TAG, "read abis of " + apk + " failed", e);
                }
            }
            if (apkAbis.isEmpty()) {
                // no native code: the app runs in the host's own bitness
                this.supportedAbis = primaryAbis();
                this.primaryAbi = supportedAbis.length > 0 ? supportedAbis[0] : null;
                return;
            }
            // Lists the apk's ABIs in the order met in the zips, not in the device's order.
            this.supportedAbis = apkAbis.toArray(new String[0]);
            // Example on a 64-bit host, primary [arm64-v8a], secondary [armeabi-v7a, armeabi]. An
            // apk shipping armeabi-v7a and arm64-v8a gets primary arm64-v8a, and otherAbis
            // {armeabi-v7a} yields secondary armeabi-v7a.
            this.primaryAbi = firstIn(primaryAbis(), apkAbis);
            if (primaryAbi != null) {
                // the other bitness only: an ABI listed on both sides is already the primary one's
                Set<String> otherAbis = new LinkedHashSet<>(apkAbis);
                otherAbis.removeAll(Arrays.asList(primaryAbis()));
                this.secondaryAbi = firstIn(SECONDARY_ABIS, otherAbis);
            } else {
                // No ABI of the host's bitness matched, so the primary ABI is taken from the other
                // bitness. An apk with only armeabi-v7a therefore gets primary armeabi-v7a and no
                // secondary. The primary stays null when the device runs none of the apk's ABIs.
                this.primaryAbi = firstIn(SECONDARY_ABIS, apkAbis);
            }
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them, so the two must change
         * together.
         */
        private ABIHelper(Parcel in) {
            apkPaths = in.createStringArray();
            supportedAbis = in.createStringArray();
            primaryAbi = in.readString();
            secondaryAbi = in.readString();
            error = in.readString();
        }

        /** null when the device runs none of the apk's ABIs. */
        public String getPrimaryAbi() {
            return primaryAbi;
        }

        public String getSecondaryAbi() {
            return secondaryAbi;
        }

        public String[] getSupportedAbis() {
            return supportedAbis;
        }

        public String getPrimaryAbiDirName() {
            return abiDirName(primaryAbi);
        }

        public String getSecondaryAbiDirName() {
            return abiDirName(secondaryAbi);
        }

        public String getError() {
            return error;
        }

        /**
         * Copies lib/&lt;primary abi&gt;/*.so of every apk into libDir.
         *
         * @return the number of libraries copied, or -1 with getError set
         */
        public int copyNativeLibrary(GFile libDir) {
            int copied = 0;
            // A prefix looks like lib/arm64-v8a/. Each matching library is written flat into
            // libDir under its file name.
            String prefix = LIB_PREFIX + primaryAbi + "/";
            try {
                FileUtils2.createDir(libDir);
                for (String apk : apkPaths) {
                    try (ZipFile zip = new ZipFile(apk)) {
                        Enumeration<? extends ZipEntry> entries = zip.entries();
                        while (entries.hasMoreElements()) {
                            ZipEntry entry = entries.nextElement();
                            String name = entry.getName();
                            // Skips directories, other ABIs, non-.so files and anything in a
                            // subfolder below the ABI folder. Only lib/<abi>/x.so lands as
                            // libDir/x.so.
                            if (entry.isDirectory() || !name.startsWith(prefix) || !name.endsWith(".so")
                                    || name.indexOf('/', prefix.length()) >= 0) {
                                continue;
                            }
                            // FileOutputStream truncates an existing file, so a rerun replaces
                            // earlier copies.
                            File target = new File(libDir, name.substring(prefix.length()));
                            try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                                byte[] buffer = new byte[64 * 1024];
                                int n;
                                while ((n = in.read(buffer)) > 0) {
                                    out.write(buffer, 0, n);
                                }
                            }
                            // The count runs across all apks, so a name repeated in two apks is
                            // counted twice.
                            copied++;
                        }
                    }
                }
            } catch (IOException e) {
                // The first IOException stops the whole copy, and files already written stay in
                // libDir. error keeps the message for callers and also travels in the parcel.
                error = e.getMessage();
                Logger.error(LOG_TAG, "copy native libraries failed", e);
                return -1;
            }
            return copied;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The field order here is the one the Parcel constructor reads.
            dest.writeStringArray(apkPaths);
            dest.writeStringArray(supportedAbis);
            dest.writeString(primaryAbi);
            dest.writeString(secondaryAbi);
            dest.writeString(error);
        }

        public static final Creator<ABIHelper> CREATOR = new Creator<ABIHelper>() {
            @Override
            public ABIHelper createFromParcel(Parcel in) {
                return new ABIHelper(in);
            }

            @Override
            public ABIHelper[] newArray(int size) {
                return new ABIHelper[size];
            }
        };
    }
}
