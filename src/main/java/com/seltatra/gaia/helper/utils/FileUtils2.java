/*
 * Static helpers for the container's folders: recursive delete, folder creation that either
 * reports or ignores failure, chmod through android.system.Os, and parcelling of GFile paths. The
 * chmod helpers all go through chmodOrThrow, which turns an ErrnoException into an IOException
 * naming the octal mode and the path. chmod logs that exception and carries on, while mkdirs,
 * chmodParents and chmodTree pass it up to the caller.
 */
package com.seltatra.gaia.helper.utils;

import android.os.Parcel;
import android.system.ErrnoException;
import android.system.Os;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.helper.io.GFile;
import com.seltatra.gaia.os.UserDirs;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public final class FileUtils2 {
    private static final String LOG_TAG = TagUtils.getTag(FileUtils2.class);

    private FileUtils2() {
    }

    /** Deletes a file, or a folder with everything in it. */
    public static void deleteRecursively(File file) {
        // listFiles gives null for a plain file or an unreadable folder, so the recursion stops
        // there and only the delete below runs. Children are handled first because a folder has to
        // be empty before it can be removed.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    public static void createDir(GFile dir) throws IOException {
        // mkdirs returns false both when it fails and when the folder already exists. The
        // isDirectory check tells these apart, so an existing folder is not an error.
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("cannot create directory " + dir);
        }
    }

    public static void makeDirs(GFile dir) {
        dir.mkdirs();
    }

    /** Creates the folder and its parents; a mode other than -1 is then set on the folder. */
    public static void mkdirs(File dir, int mode) throws IOException {
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("cannot create directory " + dir);
        }
        // -1 means keep whatever mode mkdirs gave the folder.
        if (mode != -1) {
            chmodOrThrow(dir.getAbsolutePath(), mode);
        }
    }

    /** Creates the folder if it is missing. */
    public static void prepareDir(File dir) {
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
    }

    public static void chmod(String path, int mode) {
        try {
            chmodOrThrow(path, mode);
        } catch (IOException e) {
            Logger.warn(LOG_TAG, "chmod failed", e);
        }
    }

    /** Makes every folder from path up to the container's root readable and searchable (0755). */
    public static void chmodParents(String path) throws IOException {
        String root = UserDirs.getRootDir().getAbsolutePath();
        File dir = new File(path);
        // Walks upward one parent at a time while the path still starts with the root path. For a
        // path R/a/b under root R, it sets R/a/b, then R/a, then R, and stops at R's parent.
        while (dir != null && dir.getAbsolutePath().startsWith(root)) {
            chmodOrThrow(dir.getAbsolutePath(), 0755);
            dir = dir.getParentFile();
        }
    }

    /** Sets mode on path and, when recursive, on everything below it. */
    public static void chmodTree(String path, int mode, boolean recursive) throws IOException {
        // The mode is set on path before its children are listed. If that mode denies reading,
        // listFiles returns null and the children keep their old modes.
        chmodOrThrow(path, mode);
        if (!recursive) {
            return;
        }
        File[] children = new File(path).listFiles();
        if (children != null) {
            for (File child : children) {
                chmodTree(child.getAbsolutePath(), mode, true);
            }
        }
    }

    private static void chmodOrThrow(String path, int mode) throws IOException {
        try {
            Os.chmod(path, mode);
        } catch (ErrnoException e) {
            throw new IOException("chmod " + Integer.toOctalString(mode) + " " + path + " failed", e);
        }
    }

    public static GFile readGFile(Parcel in) {
        // A null written by writeGFile comes back as a null GFile. The two methods must be used as
        // a pair, at the same position in the parcel.
        String path = in.readString();
        return path == null ? null : new GFile(path);
    }

    public static void writeGFile(Parcel out, GFile file) {
        out.writeString(file == null ? null : file.getAbsolutePath());
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                // An IOException from close is dropped, and a null closeable is skipped.
                closeable.close();
            } catch (IOException ignored) {
                // nothing to do
            }
        }
    }
}
