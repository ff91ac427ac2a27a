package com.seltatra.gaia.naked.metadata.android.app;

import android.os.IBinder;

import com.seltatra.gaia.naked.entity.NakedStaticMethod;

/**
 * android.app.IApplicationThread
 */
public final class IApplicationThreadCAG {

    private IApplicationThreadCAG() {
    }

    /**
     * API 26 and later, where the interface is generated from AIDL and has a Stub.
     */
    public static final class O26 {

        private O26() {
        }

        public static final class Stub {

            private static final NakedStaticMethod<Object> AS_INTERFACE =
                    new NakedStaticMethod<>("android.app.IApplicationThread$Stub", "asInterface", IBinder.class);

            private Stub() {
            }

            /**
             * public static IApplicationThread asInterface(IBinder)
             */
            public static NakedStaticMethod<Object> asInterface() {
                return AS_INTERFACE;
            }
        }
    }
}
