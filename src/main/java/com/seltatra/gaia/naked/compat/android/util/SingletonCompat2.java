package com.seltatra.gaia.naked.compat.android.util;

import com.seltatra.gaia.naked.metadata.android.util.SingletonCAG;

/**
 * android.util.Singleton
 */
public final class SingletonCompat2 {

    private SingletonCompat2() {
    }

    public static final class Util {

        private Util() {
        }

        /**
         * Replaces the value the singleton hands out; its create() is not called afterwards.
         */
        public static void set(Object singleton, Object value) {
            SingletonCAG.G.mInstance().set(singleton, value);
        }
    }
}
