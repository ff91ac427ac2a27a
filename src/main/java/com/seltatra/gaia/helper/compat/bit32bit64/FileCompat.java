/*
 * Each public operation decides per file whether to act locally or in the helper. Local paths go
 * straight to java.io and FileUtils2. Mirror and legacy paths become a MirrorOp that is parcelled,
 * started through a provider uri and run by onMirrorRun in the other process. File bytes never
 * travel inside the parcel: this side opens a ParcelFileDescriptor on its own file, and the helper
 * copies between that descriptor and its file. Failures come back as a negative result code plus
 * message, which run leaves to the caller and runOrThrow turns into IOException or
 * DiskNoSpaceException.
 */
package com.seltatra.gaia.helper.compat.bit32bit64;

import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import com.seltatra.commons.exception.DiskNoSpaceException;
import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.helper.interfaces.ProgressCallback;
import com.seltatra.gaia.helper.io.GFile;
import com.seltatra.gaia.helper.utils.FileUtils2;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.server.Gaia32bit64bitProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * File operations that may target the mirror (the helper's data directory, which this process
 * cannot open). Mirror and legacy paths are handled by a MirrorOp run in the helper process; file
 * contents cross as a descriptor opened on this side.
 */
public final class FileCompat {
    private static final String LOG_TAG = TagUtils.getTag(FileCompat.class);
    private static final int BUFFER_SIZE = 64 * 1024;

    private FileCompat() {
    }

    /** Files under the mirror or legacy root live in the helper's data directory. */
    private static boolean isRemote(GFile file) {
        return file.isMirror() || file.isLegacy();
    }

    /**
     * The side is chosen from the path itself rather than from a caller flag.
     */
    public static void deleteAll(GFile file) {
        delete(file, isRemote(file));
    }

    /** Deletes file, or a directory with everything below it. Failures are logged. */
    public static void delete(GFile file, boolean inMirror) {
        // A null file returns silently.
        if (file == null) {
            return;
        }
        if (!inMirror) {
            FileUtils2.deleteRecursively(file);
            return;
        }
        // The helper also deletes recursively. A negative result is only logged, never thrown.
        MirrorOp op = new MirrorOp(MirrorOp.DELETE, file.getAbsolutePath());
        if (op.run(Gaia32bit64bitProvider.MIRROR_URI) < 0) {
            Logger.warn(LOG_TAG, "delete in mirror failed: %s", op.message());
        }
    }

    /** The names in a directory; an empty array if it cannot be listed. */
    public static String[] list(GFile dir) {
        // null from File.list (a missing directory or not a directory) becomes an empty array, and
        // so does a failed LIST in the helper. Callers therefore cannot tell an empty directory
        // from a failed listing.
        if (!isRemote(dir)) {
            String[] names = dir.list();
            return names == null ? new String[0] : names;
        }
        MirrorOp op = new MirrorOp(MirrorOp.LIST, dir.getAbsolutePath());
        if (op.run(Gaia32bit64bitProvider.MIRROR_URI) < 0) {
            return new String[0];
        }
        String[] names = op.getResultBundle().getStringArray(MirrorOp.RESULT_NAMES);
        return names == null ? new String[0] : names;
    }

    public static void mkdirs(GFile dir, boolean inMirror) throws IOException {
        if (!inMirror) {
            FileUtils2.createDir(dir);
            return;
        }
        // Unlike delete and makeReadable, which only log, a helper failure here is thrown as an
        // IOException.
        new MirrorOp(MirrorOp.MKDIRS, dir.getAbsolutePath()).runOrThrow(Gaia32bit64bitProvider.MIRROR_URI);
    }

    /** Makes a file readable by every process, so guest processes can load it. */
    public static void makeReadable(GFile file, boolean inMirror) {
        if (!inMirror) {
            // Mode 0644 gives the owner read/write and everyone else read.
            FileUtils2.chmod(file.getAbsolutePath(), 0644);
            return;
        }
        MirrorOp op = new MirrorOp(MirrorOp.MAKE_READABLE, file.getAbsolutePath());
        if (op.run(Gaia32bit64bitProvider.MIRROR_URI) < 0) {
            Logger.warn(LOG_TAG, "makeReadable in mirror failed: %s", op.message());
        }
    }

    /** Copies a local file or tree to the same place under the mirror root, then deletes it. */
    public static void moveToMirror(GFile local) throws IOException {
        // A missing local file is a no-op. The local tree is deleted only after the whole copy
        // returns. An IOException part way leaves the local tree in place and a partial copy in
        // the mirror.
        if (!local.exists()) {
            return;
        }
        copyTreeToMirror(local, local.toMirror());
        FileUtils2.deleteRecursively(local);
    }

    /**
     * Copies a mirror or legacy file or tree to the same place under the primary root, then
     * deletes it there.
     */
    public static void moveToLocal(GFile remote) throws IOException {
        // STAT runs in the helper because this process cannot examine the remote path. KIND_NONE
        // means there is nothing to move.
        GFile local = remote.toPrimary();
        MirrorOp stat = new MirrorOp(MirrorOp.STAT, remote.getAbsolutePath());
        stat.runOrThrow(Gaia32bit64bitProvider.MIRROR_URI);
        int kind = stat.getResultBundle().getInt(MirrorOp.RESULT_KIND);
        if (kind == MirrorOp.KIND_NONE) {
            return;
        }
        copyTreeFromMirror(Gaia32bit64bitProvider.MIRROR_URI, remote, local, kind);
        // The remote side is deleted only after the copy returned without throwing. A failed
        // delete is logged, not thrown.
        delete(remote, true);
    }

    /** Copies src, which only the process behind uri can read, to the local file dst. */
    public static void copyVia(Uri uri, GFile src, GFile dst) throws IOException {
        copyFromRemote(uri, src, dst);
    }

    public static void copyToMirror(GFile src, ProgressCallback callback) throws IOException {
        copy(src, src.toMirror(), callback, true);
    }

    /** Copies the local file src to dst, in the mirror when toMirror. */
    public static void copy(GFile src, GFile dst, ProgressCallback callback, boolean toMirror) throws IOException {
        if (!toMirror) {
            File parent = dst.getParentFile();
            // exists() is checked first because mkdirs returns false when the directory is already
            // there.
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IOException("mkdirs " + parent + " failed");
            }
            try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
                // The callback receives the byte count of each chunk as it is written.
                copyStream(in, out, callback);
            }
            return;
        }
        // The mirror path opens src read-only here and passes the descriptor in the op, and the
        // helper reads from it into dst. Progress is then reported once, as the full length after
        // the helper finishes.
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(src, ParcelFileDescriptor.MODE_READ_ONLY);
        try {
            MirrorOp op = new MirrorOp(MirrorOp.WRITE_FROM_FD, dst.getAbsolutePath());
            op.fd = fd;
            op.runOrThrow(Gaia32bit64bitProvider.MIRROR_URI);
        } finally {
            // The local descriptor is closed whether the op succeeded or not. The helper closes
            // its own parcelled descriptor in onMirrorRun.
            FileUtils2.closeQuietly(fd);
        }
        if (callback != null) {
            callback.onValueFeedback(src.length());
        }
    }

    private static void copyTreeToMirror(GFile local, GFile remote) throws IOException {
        // Directories are created in the mirror before their children. If local.list returns null,
        // nothing below that directory is copied.
        if (local.isDirectory()) {
            mkdirs(remote, true);
            String[] names = local.list();
            if (names != null) {
                for (String name : names) {
                    copyTreeToMirror(new GFile(local, name), new GFile(remote, name));
                }
            }
        } else {
            copy(local, remote, null, true);
        }
    }

    private static void copyTreeFromMirror(Uri uri, GFile remote, GFile local, int kind) throws IOException {
        // kind comes from the initial STAT or the parent's LIST. Each child then costs one LIST if
        // it is a directory or one READ_TO_FD if it is a file, with no separate STAT.
        if (kind == MirrorOp.KIND_DIR) {
            FileUtils2.createDir(local);
            MirrorOp op = new MirrorOp(MirrorOp.LIST, remote.getAbsolutePath());
            op.runOrThrow(uri);
            String[] names = op.getResultBundle().getStringArray(MirrorOp.RESULT_NAMES);
            int[] kinds = op.getResultBundle().getIntArray(MirrorOp.RESULT_KINDS);
            // exec fills names and kinds from the same children array, so index i refers to the
            // same entry in both.
            if (names != null && kinds != null) {
                for (int i = 0; i < names.length; i++) {
                    copyTreeFromMirror(uri, new GFile(remote, names[i]), new GFile(local, names[i]), kinds[i]);
                }
            }
        } else {
            copyFromRemote(uri, remote, local);
        }
    }

    private static void copyFromRemote(Uri uri, GFile src, GFile dst) throws IOException {
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("mkdirs " + parent + " failed");
        }
        // dst is opened here write-only, created if missing and truncated, and the helper writes
        // src's bytes into this descriptor.
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(dst, ParcelFileDescriptor.MODE_WRITE_ONLY
                | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
        try {
            MirrorOp op = new MirrorOp(MirrorOp.READ_TO_FD, src.getAbsolutePath());
            op.fd = fd;
            op.runOrThrow(uri);
        } finally {
            FileUtils2.closeQuietly(fd);
        }
    }

    private static void copyStream(InputStream in, OutputStream out, ProgressCallback callback) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int n;
        try {
            // read returns -1 at end of stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                if (callback != null) {
                    callback.onValueFeedback((long) n);
                }
            }
        } catch (IOException e) {
            // ENOSPC reaches Java only as the message text of the write error
            if (e.getMessage() != null && (e.getMessage().contains("ENOSPC") || e.getMessage().contains("No space left"))) {
                // DiskNoSpaceException is an IOException subtype that lets callers, and the
                // helper's RESULT_NO_SPACE flag, single out a full disk. Other IOExceptions pass
                // through unchanged.
                throw new DiskNoSpaceException(e.getMessage());
            }
            throw e;
        }
    }

    /**
     * One file operation run in the helper process. A negative result code means failure, with the
     * message under RESULT_MESSAGE.
     */
    static final class MirrorOp extends MirrorRunnable {
        /**
         * Op codes and kinds travel as ints, so both processes must agree on these values.
         */
        static final int DELETE = 1;
        static final int LIST = 2;
        static final int MKDIRS = 3;
        static final int MAKE_READABLE = 4;
        static final int WRITE_FROM_FD = 5;
        static final int READ_TO_FD = 6;
        static final int STAT = 7;
        static final int KIND_NONE = 0;
        static final int KIND_FILE = 1;
        static final int KIND_DIR = 2;
        static final String RESULT_MESSAGE = "result_message";
        static final String RESULT_NAMES = "names";
        static final String RESULT_KINDS = "kinds";
        static final String RESULT_KIND = "kind";
        /**
         * Set by the helper so that runOrThrow can rethrow a DiskNoSpaceException across the
         * process boundary.
         */
        static final String RESULT_NO_SPACE = "no_space";

        private int op;
        private String path;
        /**
         * Set only for WRITE_FROM_FD and READ_TO_FD. The caller assigns it after construction.
         */
        private ParcelFileDescriptor fd;

        MirrorOp(int op, String path) {
            this.op = op;
            this.path = path;
        }

        /**
         * super(in) reads the MirrorRunnable fields first, then these fields in writeToParcel's
         * order. The int before fd says whether a descriptor follows.
         */
        private MirrorOp(Parcel in) {
            super(in);
            op = in.readInt();
            path = in.readString();
            fd = in.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(in) : null;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(op);
            dest.writeString(path);
            // The presence flag is written because fd is null for every op except the two copy
            // ops.
            if (fd != null) {
                dest.writeInt(1);
                fd.writeToParcel(dest, 0);
            } else {
                dest.writeInt(0);
            }
        }

        int run(Uri uri) {
            // Returns the result code, where a negative value means failure and the message is in
            // the result bundle.
            return start(uri);
        }

        void runOrThrow(Uri uri) throws IOException {
            if (start(uri) < 0) {
                // A full disk in the helper becomes DiskNoSpaceException here; any other failure
                // becomes a plain IOException with the helper's message.
                if (getResultBundle().getBoolean(RESULT_NO_SPACE)) {
                    throw new DiskNoSpaceException(message());
                }
                throw new IOException(message());
            }
        }

        String message() {
            return getResultBundle().getString(RESULT_MESSAGE);
        }

        @Override
        protected void onMirrorRun() {
            // Runs in the helper. Only IOException is turned into result code -1, with a message
            // of the op number, path and cause, plus the no-space flag.
            try {
                exec();
            } catch (IOException e) {
                setResultCode(-1);
                getResultBundle().putString(RESULT_MESSAGE, op + " " + path + ": " + e.getMessage());
                getResultBundle().putBoolean(RESULT_NO_SPACE, e instanceof DiskNoSpaceException);
            } finally {
                // The helper's copy of the descriptor is closed in every case, success or failure.
                FileUtils2.closeQuietly(fd);
            }
        }

        private void exec() throws IOException {
            File file = new File(path);
            switch (op) {
                case DELETE:
                    FileUtils2.deleteRecursively(file);
                    break;
                case LIST: {
                    // listFiles() returns null for a missing path, a non-directory or an
                    // unreadable one, which is reported as an IOException.
                    File[] children = file.listFiles();
                    if (children == null) {
                        throw new IOException("cannot list");
                    }
                    ArrayList<String> names = new ArrayList<>();
                    int[] kinds = new int[children.length];
                    for (int i = 0; i < children.length; i++) {
                        names.add(children[i].getName());
                        kinds[i] = children[i].isDirectory() ? KIND_DIR : KIND_FILE;
                    }
                    getResultBundle().putStringArray(RESULT_NAMES, names.toArray(new String[0]));
                    getResultBundle().putIntArray(RESULT_KINDS, kinds);
                    break;
                }
                case MKDIRS:
                    FileUtils2.createDir(new GFile(path));
                    break;
                case MAKE_READABLE:
                    FileUtils2.chmod(path, 0644);
                    break;
                case WRITE_FROM_FD: {
                    File parent = file.getParentFile();
                    if (parent != null && !parent.exists() && !parent.mkdirs()) {
                        throw new IOException("mkdirs " + parent + " failed");
                    }
                    // Reads from the descriptor the caller opened on its source and writes the
                    // file in the helper's storage. FileOutputStream truncates any old file first.
                    try (InputStream in = new FileInputStream(fd.getFileDescriptor());
                         OutputStream out = new FileOutputStream(file)) {
                        copyStream(in, out, null);
                    }
                    break;
                }
                case READ_TO_FD:
                    // The reverse of WRITE_FROM_FD: the helper's file is read and written into the
                    // caller's truncated descriptor.
                    try (InputStream in = new FileInputStream(file);
                         OutputStream out = new FileOutputStream(fd.getFileDescriptor())) {
                        copyStream(in, out, null);
                    }
                    break;
                case STAT:
                    // A missing path reports KIND_NONE rather than failing.
                    getResultBundle().putInt(RESULT_KIND, !file.exists() ? KIND_NONE : (file.isDirectory() ? KIND_DIR : KIND_FILE));
                    break;
                default:
                    // An unknown op code fails through the same IOException path, giving result
                    // code -1.
                    throw new IOException("unknown op");
            }
        }

        /**
         * Lets the provider rebuild a MirrorOp from the parcel it receives, through the Parcel
         * constructor.
         */
        public static final Parcelable.Creator<MirrorOp> CREATOR = new Parcelable.Creator<MirrorOp>() {
            @Override
            public MirrorOp createFromParcel(Parcel source) {
                return new MirrorOp(source);
            }

            @Override
            public MirrorOp[] newArray(int size) {
                return new MirrorOp[size];
            }
        };
    }
}
