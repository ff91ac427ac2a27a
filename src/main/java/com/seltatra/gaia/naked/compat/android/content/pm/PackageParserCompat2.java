package com.seltatra.gaia.naked.compat.android.content.pm;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

/**
 * The hidden android.content.pm.PackageParser: parses an apk's manifest into a
 * PackageParser.Package, whose public fields are read by name.
 */
public final class PackageParserCompat2 {

    private PackageParserCompat2() {
    }

    /** Returns a PackageParser.Package. */
    public static Object parsePackage(File apk, int flags) throws Exception {
        Class<?> parserClass = Class.forName("android.content.pm.PackageParser");
        Object parser = parserClass.getConstructor().newInstance();
        try {
            return parserClass.getMethod("parsePackage", File.class, int.class).invoke(parser, apk, flags);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof Exception ? (Exception) cause : e;
        }
    }

    /** A public field of a PackageParser.Package or of one of its components. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object target, String name) throws ReflectiveOperationException {
        return (T) target.getClass().getField(name).get(target);
    }
}
