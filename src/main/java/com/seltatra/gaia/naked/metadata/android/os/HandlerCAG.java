package com.seltatra.gaia.naked.metadata.android.os;

import android.os.Handler;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.helper.utils.Logger;

import java.lang.reflect.Field;

/** Hidden fields of android.os.Handler. */
public final class HandlerCAG {
    private static final String LOG_TAG = TagUtils.getTag(HandlerCAG.class);

    private HandlerCAG() {
    }

    /** A field of Handler found by name; a missing field or a null receiver reads as null. */
    public static final class FieldHandle {
        private final Field field;

        FieldHandle(String name) {
            Field found = null;
            try {
                found = Handler.class.getDeclaredField(name);
                found.setAccessible(true);
            } catch (Exception e) {
                Logger.warn(LOG_TAG, "no field Handler." + name, e);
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

        /** The field is final in the platform; reflection with setAccessible still writes it. */
        public void set(Object receiver, Object value) {
            if (field == null || receiver == null) {
                return;
            }
            try {
                field.set(receiver, value);
            } catch (IllegalAccessException e) {
                Logger.warn(LOG_TAG, "set Handler." + field.getName() + " failed", e);
            }
        }
    }

    /** All API levels. */
    public static final class G {
        private static final FieldHandle M_CALLBACK = new FieldHandle("mCallback");

        private G() {
        }

        public static FieldHandle mCallback() {
            return M_CALLBACK;
        }
    }
}
