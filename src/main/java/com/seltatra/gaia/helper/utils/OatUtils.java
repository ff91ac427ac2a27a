/*
 * Extracts dex code into numbered classes*.dex files and compiles dex with the dex2oat tool. The
 * compile runs either in this process or, through the MirrorRunnable subclass Dex2Oat, in the
 * helper process reached by Gaia32bit64bitProvider.MIRROR_URI. extractDex reads .apk and .jar
 * files as zips, picking entries with DexChecker.isDexEntry, and scans any other file byte by byte
 * for embedded dex. getOdexPath decides where compiled output goes. generate either calls
 * runDex2Oat directly or parcels the three strings to the helper, which reports failure as result
 * code -1 with a message in the result bundle.
 */
package com.seltatra.gaia.helper.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.helper.compat.NativeLibraryHelperCompat;
import com.seltatra.gaia.helper.compat.bit32bit64.MirrorRunnable;
import com.seltatra.gaia.server.Gaia32bit64bitProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Dex extraction and ahead-of-time compilation (dex2oat) of guest code.
 */
public final class OatUtils {
    private static final String LOG_TAG = TagUtils.getTag(OatUtils.class);
    /**
     * Matched at every offset of a non-zip file. Bytes after these four are not checked.
     */
    private static final byte[] DEX_MAGIC = {'d', 'e', 'x', '\n'};
    /**
     * Offset within an embedded dex where its total length is read, as a little-endian 32-bit
     * value.
     */
    private static final int DEX_FILE_SIZE_OFFSET = 32;

    private OatUtils() {
    }

    /**
     * Writes the dex files found in classFiles (dex entries of an apk, or dex files embedded in a
     * vdex/odex) into dir as classes.dex, classes2.dex, ...
     *
     * @return whether any dex file was written
     */
    public static boolean extractDex(String dir, List<File> classFiles) throws IOException {
        // count is shared across all inputs, so numbering continues from one file to the next. For
        // example, two dex entries in an apk followed by one dex found in another file give
        // classes.dex, classes2.dex and classes3.dex.
        int count = 0;
        for (File file : classFiles) {
            // Only the file name suffix decides zip reading; every other file is scanned as raw
            // bytes.
            if (file.getName().endsWith(".apk") || file.getName().endsWith(".jar")) {
                try (ZipFile zip = new ZipFile(file)) {
                    Enumeration<? extends ZipEntry> entries = zip.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry entry = entries.nextElement();
                        if (DexChecker.isDexEntry(entry.getName())) {
                            try (InputStream in = zip.getInputStream(entry)) {
                                writeDex(dir, ++count, readAll(in));
                            }
                        }
                    }
                }
            } else {
                byte[] data = Files.readAllBytes(file.toPath());
                // The bound keeps the four size bytes inside data, so a file shorter than 36 bytes
                // yields nothing.
                for (int i = 0; i + DEX_FILE_SIZE_OFFSET + 4 <= data.length; i++) {
                    if (!startsWith(data, i, DEX_MAGIC)) {
                        continue;
                    }
                    // For example, bytes 0x70 0x01 0x00 0x00 at i + 32 give size 0x170, which is
                    // 368. A top byte of 0x80 or more makes size negative, and the next check
                    // rejects it.
                    int size = (data[i + DEX_FILE_SIZE_OFFSET] & 0xff)
                            | (data[i + DEX_FILE_SIZE_OFFSET + 1] & 0xff) << 8
                            | (data[i + DEX_FILE_SIZE_OFFSET + 2] & 0xff) << 16
                            | (data[i + DEX_FILE_SIZE_OFFSET + 3] & 0xff) << 24;
                    // A size too small to reach past the size field, or one that runs past the end
                    // of data, is skipped. The scan then moves on by one byte.
                    if (size <= DEX_FILE_SIZE_OFFSET || i + size > data.length) {
                        continue;
                    }
                    byte[] dex = new byte[size];
                    System.arraycopy(data, i, dex, 0, size);
                    writeDex(dir, ++count, dex);
                    // Jumps to the last copied byte, and the loop's i++ moves past it, so a match
                    // inside a copied dex is never taken as another dex.
                    i += size - 1;
                }
            }
        }
        return count > 0;
    }

    private static boolean startsWith(byte[] data, int offset, byte[] prefix) {
        for (int j = 0; j < prefix.length; j++) {
            if (data[offset + j] != prefix[j]) {
                return false;
            }
        }
        return true;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[64 * 1024];
        int n;
        // Collects the whole stream in memory. The 64 KiB buffer only sets the size of each read.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void writeDex(String dir, int index, byte[] dex) throws IOException {
        // Index 1 gets no number and 2 gives classes2.dex, the names isDexEntry accepts. An
        // existing file with the same name is overwritten.
        String name = index == 1 ? "classes.dex" : "classes" + index + ".dex";
        try (OutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(dex);
        }
    }

    /** Where the compiled code of dex goes: oat/&lt;isa&gt;/&lt;name&gt;.odex beside it. */
    public static String getOdexPath(File dex, String abi) {
        String name = dex.getName();
        int dot = name.lastIndexOf('.');
        // Only the last extension is stripped: base.apk gives base and a.b.dex gives a.b. A name
        // whose only dot is its first character, such as .dex, is kept whole.
        String base = dot > 0 ? name.substring(0, dot) : name;
        // For example, /d/base.apk with an abi that abiDirName maps to arm64 gives
        // /d/oat/arm64/base.odex.
        File isaDir = new File(new File(dex.getParentFile(), "oat"), NativeLibraryHelperCompat.abiDirName(abi));
        return new File(isaDir, base + ".odex").getAbsolutePath();
    }

    /**
     * Compiles dex into oatPath with the platform's dex2oat, in the helper process when the files
     * are in the mirror.
     */
    public static void generate(File dex, String oatPath, String abi, boolean toMirror) throws IOException {
        if (toMirror) {
            Dex2Oat task = new Dex2Oat(dex.getAbsolutePath(), oatPath, abi);
            // A negative result code is the failure signal that Dex2Oat.onMirrorRun sets, and the
            // helper's message becomes the text of the IOException.
            if (task.start(Gaia32bit64bitProvider.MIRROR_URI) < 0) {
                throw new IOException(task.getResultBundle().getString(Dex2Oat.RESULT_MESSAGE));
            }
            return;
        }
        runDex2Oat(dex.getAbsolutePath(), oatPath, abi);
    }

    private static void runDex2Oat(String dexPath, String oatPath, String abi) throws IOException {
        File oatFile = new File(oatPath);
        File parent = oatFile.getParentFile();
        // The oat/<isa> folder is created first, since dex2oat is not asked to make it.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("mkdirs " + parent + " failed");
        }
        Process process = new ProcessBuilder("dex2oat",
                "--dex-file=" + dexPath,
                "--oat-file=" + oatPath,
                "--instruction-set=" + NativeLibraryHelperCompat.abiDirName(abi))
                .redirectErrorStream(true)
                .start();
        String output;
        try (InputStream in = process.getInputStream()) {
            output = new String(readAll(in));
        }
        int exit;
        try {
            exit = process.waitFor();
        } catch (InterruptedException e) {
            // On interrupt, the child is killed and the thread's interrupt flag is set again
            // before the failure is reported.
            process.destroy();
            Thread.currentThread().interrupt();
            throw new IOException("dex2oat interrupted", e);
        }
        // A zero exit counts as success only if the oat file also exists. The tool's output goes
        // into the error message.
        if (exit != 0 || !oatFile.exists()) {
            throw new IOException("dex2oat exit " + exit + ": " + output);
        }
        Logger.debugf(LOG_TAG, "dex2oat %s -> %s", dexPath, oatPath);
    }

    /**
     * One compile job in parcelable form. Its three strings are written after the base class's
     * result fields and read back in the same order.
     */
    private static final class Dex2Oat extends MirrorRunnable {
        private static final String RESULT_MESSAGE = "result_message";
        private String dexPath;
        private String oatPath;
        private String abi;

        Dex2Oat(String dexPath, String oatPath, String abi) {
            this.dexPath = dexPath;
            this.oatPath = oatPath;
            this.abi = abi;
        }

        private Dex2Oat(Parcel in) {
            super(in);
            // Reads must follow writeToParcel's order exactly: the base fields first, then
            // dexPath, oatPath and abi.
            dexPath = in.readString();
            oatPath = in.readString();
            abi = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(dexPath);
            dest.writeString(oatPath);
            dest.writeString(abi);
        }

        @Override
        protected void onMirrorRun() {
            try {
                runDex2Oat(dexPath, oatPath, abi);
            } catch (IOException e) {
                // The IOException is kept as result code -1 plus its message instead of being
                // rethrown, so generate can raise it again on the calling side with the same text.
                setResultCode(-1);
                getResultBundle().putString(RESULT_MESSAGE, e.getMessage());
            }
        }

        /**
         * Parcelable requires this CREATOR field to rebuild the object when the bundle carrying it
         * is read on either side.
         */
        public static final Parcelable.Creator<Dex2Oat> CREATOR = new Parcelable.Creator<Dex2Oat>() {
            @Override
            public Dex2Oat createFromParcel(Parcel source) {
                return new Dex2Oat(source);
            }

            @Override
            public Dex2Oat[] newArray(int size) {
                return new Dex2Oat[size];
            }
        };
    }
}
