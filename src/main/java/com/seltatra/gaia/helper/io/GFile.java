package com.seltatra.gaia.helper.io;

import com.seltatra.gaia.os.UserDirs;

import java.io.File;

/**
 * A file under one of the container's roots: the primary root in the host's data directory, the
 * mirror root in the helper's, or the legacy root of the old layout (also in the helper's). The
 * same relative path names the same file in each root.
 */
public class GFile extends File {

    public GFile(String path) {
        super(path);
    }

    public GFile(String parent, String child) {
        super(parent, child);
    }

    public GFile(File parent, String child) {
        super(parent, child);
    }

    public boolean isMirror() {
        return relativeTo(UserDirs.getMirrorRoot()) != null;
    }

    public boolean isLegacy() {
        return relativeTo(UserDirs.getLegacyRoot()) != null;
    }

    public GFile toPrimary() {
        return reroot(UserDirs.getPrimaryRoot());
    }

    public GFile toMirror() {
        return reroot(UserDirs.getMirrorRoot());
    }

    public GFile toLegacy() {
        return reroot(UserDirs.getLegacyRoot());
    }

    public GFile forMirror(boolean mirror) {
        return mirror ? toMirror() : toPrimary();
    }

    /** Whether the file exists here or at its primary or mirror place. */
    public boolean existsAnywhere() {
        return exists() || toPrimary().exists() || toMirror().exists();
    }

    /** The same relative path under root; a file under no root stays as it is. */
    private GFile reroot(File root) {
        String relative = relativeTo(UserDirs.getPrimaryRoot());
        if (relative == null) {
            relative = relativeTo(UserDirs.getMirrorRoot());
        }
        if (relative == null) {
            relative = relativeTo(UserDirs.getLegacyRoot());
        }
        if (relative == null) {
            return this;
        }
        return relative.isEmpty() ? new GFile(root.getAbsolutePath()) : new GFile(root, relative);
    }

    /** The path below root ("" for root itself), or null if the file is not under root. */
    private String relativeTo(File root) {
        String rootPath = root.getAbsolutePath();
        String path = getAbsolutePath();
        if (path.equals(rootPath)) {
            return "";
        }
        if (path.startsWith(rootPath + File.separator)) {
            return path.substring(rootPath.length() + 1);
        }
        return null;
    }
}
