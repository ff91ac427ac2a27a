/*
 * Holds one shared handle on ILocationManager.Stub.asInterface(IBinder), resolved on its first
 * call, which turns the location service binder into the interface object; a platform without the
 * method fails that call with IllegalStateException.
 */
package com.seltatra.gaia.naked.metadata.android.location;

import android.os.IBinder;

import com.seltatra.gaia.naked.entity.NakedStaticMethod;

/**
 * android.location.ILocationManager
 */
public final class ILocationManagerCAG {

    private ILocationManagerCAG() {
    }

    public static final class G {

        private G() {
        }

        public static final class Stub {

            private static final NakedStaticMethod<Object> AS_INTERFACE =
                    new NakedStaticMethod<>("android.location.ILocationManager$Stub", "asInterface", IBinder.class);

            private Stub() {
            }

            public static NakedStaticMethod<Object> asInterface() {
                return AS_INTERFACE;
            }
        }
    }
}
