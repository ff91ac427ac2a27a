/*
 * Holds one shared handle on IAlarmManager.Stub.asInterface(IBinder), resolved on its first call,
 * which turns the alarm service binder into the interface object; a platform without the method
 * fails that call with IllegalStateException.
 */
package com.seltatra.gaia.naked.metadata.android.app;

import android.os.IBinder;

import com.seltatra.gaia.naked.entity.NakedStaticMethod;

/**
 * android.app.IAlarmManager
 */
public final class IAlarmManagerCAG {

    private IAlarmManagerCAG() {
    }

    public static final class G {

        private G() {
        }

        public static final class Stub {

            private static final NakedStaticMethod<Object> AS_INTERFACE =
                    new NakedStaticMethod<>("android.app.IAlarmManager$Stub", "asInterface", IBinder.class);

            private Stub() {
            }

            public static NakedStaticMethod<Object> asInterface() {
                return AS_INTERFACE;
            }
        }
    }
}
