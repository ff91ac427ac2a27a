/*
 * Exposes two handles on ActivityManager members that exist from API 26: the static
 * IActivityManagerSingleton field and the static getService() method. Both handles are created
 * when O26 loads but resolve their member only on first use, so loading the class on an older
 * platform does not fail; the first get or call there throws IllegalStateException.
 */
package com.seltatra.gaia.naked.metadata.android.app;

import com.seltatra.gaia.naked.entity.NakedStaticMethod;
import com.seltatra.gaia.naked.entity.NakedStaticObject;

/**
 * android.app.ActivityManager
 */
public final class ActivityManagerCAG {

    private ActivityManagerCAG() {
    }

    /**
     * API 26 and later.
     */
    public static final class O26 {

        private static final NakedStaticObject<Object> I_ACTIVITY_MANAGER_SINGLETON =
                new NakedStaticObject<>("android.app.ActivityManager", "IActivityManagerSingleton");

        private static final NakedStaticMethod<Object> GET_SERVICE =
                new NakedStaticMethod<>("android.app.ActivityManager", "getService");

        private O26() {
        }

        /**
         * private static final Singleton&lt;IActivityManager&gt; IActivityManagerSingleton
         */
        public static NakedStaticObject<Object> IActivityManagerSingleton() {
            return I_ACTIVITY_MANAGER_SINGLETON;
        }

        /**
         * public static IActivityManager getService()
         */
        public static NakedStaticMethod<Object> getService() {
            return GET_SERVICE;
        }
    }
}
