package com.seltatra.gaia.naked.metadata.android.app.servertransaction;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.helper.utils.Logger;

import java.lang.reflect.Field;

/** Hidden fields of android.app.servertransaction.LaunchActivityItem (API 28 and later). */
public final class LaunchActivityItemCAG {
    private static final String LOG_TAG = TagUtils.getTag(LaunchActivityItemCAG.class);
    static final String CLASS_NAME = "android.app.servertransaction.LaunchActivityItem";

    private LaunchActivityItemCAG() {
    }

    /** A field of LaunchActivityItem found by name; a missing field or a null receiver reads as null. */
    public static final class FieldHandle {
        private final Field field;

        FieldHandle(String name) {
            Field found = null;
            try {
                found = Class.forName(CLASS_NAME).getDeclaredField(name);
                found.setAccessible(true);
            } catch (Exception e) {
                Logger.warn(LOG_TAG, "no field LaunchActivityItem." + name, e);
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

        public void set(Object receiver, Object value) {
            if (field == null || receiver == null) {
                return;
            }
            try {
                field.set(receiver, value);
            } catch (IllegalAccessException e) {
                Logger.warn(LOG_TAG, "set LaunchActivityItem." + field.getName() + " failed", e);
            }
        }
    }

    /** API 28 and later. */
    public static final class P28 {
        private static final FieldHandle M_INTENT = new FieldHandle("mIntent");
        private static final FieldHandle M_INFO = new FieldHandle("mInfo");

        private P28() {
        }

        public static FieldHandle mIntent() {
            return M_INTENT;
        }

        public static FieldHandle mInfo() {
            return M_INFO;
        }
    }
}
