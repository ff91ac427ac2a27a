/*
 * Builds a log tag by putting "Hider." before the given simple name.
 */
package com.seltatra.commons.utils;

public final class LogUtils {
    public static String makeTag(String simpleName) {
        return "Hider." + simpleName;
    }
}
