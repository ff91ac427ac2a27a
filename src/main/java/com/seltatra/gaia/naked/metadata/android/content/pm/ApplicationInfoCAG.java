/*
 * Reads hidden ApplicationInfo fields, answering null rather than throwing when the field cannot
 * be read. A FieldHandle looks its field up once, in its constructor, logging a warning and
 * keeping null if the lookup fails; get then returns null for that missing field, a null receiver
 * or an IllegalAccessException. L21 builds the primaryCpuAbi handle when L21 is first loaded.
 */
package com.seltatra.gaia.naked.metadata.android.content.pm;

import android.content.pm.ApplicationInfo;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.helper.utils.Logger;

import java.lang.reflect.Field;

/** Hidden fields of android.content.pm.ApplicationInfo. */
public final class ApplicationInfoCAG {
    private static final String LOG_TAG = TagUtils.getTag(ApplicationInfoCAG.class);

    private ApplicationInfoCAG() {
    }

    /** A field of ApplicationInfo found by name; null handle fields read as null. */
    public static final class FieldHandle {
        private final Field field;

        FieldHandle(String name) {
            Field found = null;
            try {
                // Looks only at fields declared by ApplicationInfo itself, not inherited ones.
                found = ApplicationInfo.class.getDeclaredField(name);
                found.setAccessible(true);
            } catch (Exception e) {
                Logger.warn(LOG_TAG, "no field ApplicationInfo." + name, e);
            }
            this.field = found;
        }

        public Object get(Object receiver) {
            if (field == null || receiver == null) {
                return null;
            }
            try {
                return field.get(receiver);
            } catch (IllegalAccessException e) {
                return null;
            }
        }
    }

    /** API 21 and later. */
    public static final class L21 {
        private static final FieldHandle PRIMARY_CPU_ABI = new FieldHandle("primaryCpuAbi");

        private L21() {
        }

        public static FieldHandle primaryCpuAbi() {
            return PRIMARY_CPU_ABI;
        }
    }
}
