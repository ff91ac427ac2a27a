package com.seltatra.gaia.naked.metadata.android.app;

import com.seltatra.gaia.naked.entity.NakedStaticMethod;
import com.seltatra.gaia.naked.entity.NakedStaticObject;

/**
 * android.app.ActivityManagerNative
 */
public final class ActivityManagerNativeCAG {

    private static final String CLASS_NAME = "android.app.ActivityManagerNative";

    private ActivityManagerNativeCAG() {
    }

    public static final class G {

        private static final NakedStaticMethod<Object> GET_DEFAULT =
                new NakedStaticMethod<>(CLASS_NAME, "getDefault");

        private G() {
        }

        /**
         * public static IActivityManager getDefault()
         */
        public static NakedStaticMethod<Object> getDefault() {
            return GET_DEFAULT;
        }
    }

    /**
     * API 25 and earlier: the field is gone from API 26 on.
     */
    public static final class _N25 {

        private static final NakedStaticObject<Object> G_DEFAULT =
                new NakedStaticObject<>(CLASS_NAME, "gDefault");

        private _N25() {
        }

        /**
         * An IActivityManager on the oldest levels, a Singleton&lt;IActivityManager&gt; later.
         */
        public static NakedStaticObject<Object> gDefault() {
            return G_DEFAULT;
        }
    }
}
