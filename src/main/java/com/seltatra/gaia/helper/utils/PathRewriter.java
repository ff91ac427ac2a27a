package com.seltatra.gaia.helper.utils;

public final class PathRewriter {

    private PathRewriter() {
    }

    /**
     * Replaces oldPrefix at the start of path by newPrefix. A path that does not start with
     * oldPrefix, or null, is returned as it is.
     */
    public static String replacePrefix(String path, String oldPrefix, String newPrefix) {
        if (path == null || !path.startsWith(oldPrefix)) {
            return path;
        }
        return newPrefix + path.substring(oldPrefix.length());
    }

    /**
     * Rewrites every entry of paths in place; a null array is left alone.
     */
    public static String[] replacePrefixes(String[] paths, String oldPrefix, String newPrefix) {
        if (paths == null) {
            return null;
        }
        for (int i = 0; i < paths.length; i++) {
            paths[i] = replacePrefix(paths[i], oldPrefix, newPrefix);
        }
        return paths;
    }
}
