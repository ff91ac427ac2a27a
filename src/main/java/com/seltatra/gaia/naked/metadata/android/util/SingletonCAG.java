/*
 * Gives access to android.util.Singleton: ORG_CLASS resolves the class by name on each call, null
 * if absent, and the shared mInstance handle reads or writes the cached instance field, which
 * SingletonCompat2 uses to replace the value.
 */
package com.seltatra.gaia.naked.metadata.android.util;

import com.seltatra.gaia.naked.entity.NakedObject;
import com.seltatra.gaia.naked.entity.NakedReflect;

/**
 * android.util.Singleton
 */
public final class SingletonCAG {

    private static final String CLASS_NAME = "android.util.Singleton";

    private SingletonCAG() {
    }

    public static final class G {

        private static final NakedObject<Object> M_INSTANCE = new NakedObject<>(CLASS_NAME, "mInstance");

        private G() {
        }

        public static Class<?> ORG_CLASS() {
            return NakedReflect.classOrNull(CLASS_NAME);
        }

        /**
         * private T mInstance
         */
        public static NakedObject<Object> mInstance() {
            return M_INSTANCE;
        }
    }
}
