/*
 * Reads an app's version code from hidden ApplicationInfo fields, picking the field name by API
 * level.
 */
package com.seltatra.gaia.naked.compat.android.content.pm;

import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.lang.reflect.Field;

/** Reads hidden members of android.content.pm.ApplicationInfo. */
public final class ApplicationInfoCompat2 {

    private ApplicationInfoCompat2() {
    }

    public static final class Util {
        private Util() {
        }

        /** The hidden longVersionCode (API 28 and later), else the hidden versionCode. */
        public static long getLongVersionCode(ApplicationInfo info) {
            // The field is chosen from SDK_INT: longVersionCode from P (28) on, versionCode below
            // it.
            String name = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? "longVersionCode" : "versionCode";
            try {
                Field field = ApplicationInfo.class.getDeclaredField(name);
                field.setAccessible(true);
                // Casting to Number widens both an int and a long field; for example, versionCode
                // 42 becomes 42L.
                return ((Number) field.get(info)).longValue();
            } catch (ReflectiveOperationException e) {
                // 0 is also the result when the field is absent or unreadable, so callers cannot
                // tell failure from a zero version.
                return 0;
            }
        }
    }
}
