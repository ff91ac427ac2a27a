/*
 * Holds one handle on the static ApplicationThreadNative.asInterface(IBinder). The method is
 * looked up on the first call, so the handle can exist on platforms without the class; calling it
 * there throws IllegalStateException.
 */
package com.seltatra.gaia.naked.metadata.android.app;

import android.os.IBinder;

import com.seltatra.gaia.naked.entity.NakedStaticMethod;

/**
 * android.app.ApplicationThreadNative, present up to API 25 only.
 */
public final class ApplicationThreadNativeCAG {

    private ApplicationThreadNativeCAG() {
    }

    public static final class G {

        private static final NakedStaticMethod<Object> AS_INTERFACE =
                new NakedStaticMethod<>("android.app.ApplicationThreadNative", "asInterface", IBinder.class);

        private G() {
        }

        /**
         * public static IApplicationThread asInterface(IBinder)
         */
        public static NakedStaticMethod<Object> asInterface() {
            return AS_INTERFACE;
        }
    }
}
