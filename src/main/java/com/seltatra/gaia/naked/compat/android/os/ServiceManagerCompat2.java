package com.seltatra.gaia.naked.compat.android.os;

import android.os.IBinder;

import com.seltatra.gaia.naked.entity.NakedStaticMethod;
import com.seltatra.gaia.naked.entity.NakedStaticObject;

import java.util.Map;

/**
 * android.os.ServiceManager: lookups, and the per-process service cache that getService reads
 * first.
 */
public final class ServiceManagerCompat2 {

    private static final String CLASS_NAME = "android.os.ServiceManager";

    private static final NakedStaticMethod<IBinder> GET_SERVICE =
            new NakedStaticMethod<>(CLASS_NAME, "getService", String.class);

    /**
     * private static Map&lt;String, IBinder&gt; sCache
     */
    private static final NakedStaticObject<Map<String, IBinder>> S_CACHE =
            new NakedStaticObject<>(CLASS_NAME, "sCache");

    private ServiceManagerCompat2() {
    }

    public static final class Util {

        private Util() {
        }

        /**
         * Reads the cache first, as the platform's getService does, so a binder put here is found
         * even where ServiceManager.getService itself is replaced (as under Robolectric).
         */
        public static IBinder getService(String name) {
            Map<String, IBinder> cache = S_CACHE.get();
            IBinder cached = cache != null ? cache.get(name) : null;
            if (cached != null) {
                return cached;
            }
            return GET_SERVICE.call(name);
        }

        /**
         * Puts the binder in the service cache, so later getService calls in this process return
         * it instead of the system's binder.
         */
        public static void putService(String name, IBinder binder) {
            S_CACHE.get().put(name, binder);
        }
    }
}
