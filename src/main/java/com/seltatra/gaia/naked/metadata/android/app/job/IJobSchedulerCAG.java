/*
 * Holds one shared handle on IJobScheduler.Stub.asInterface(IBinder), resolved on its first call,
 * which turns the job scheduler service binder into the interface object; a platform without the
 * method fails that call with IllegalStateException.
 */
package com.seltatra.gaia.naked.metadata.android.app.job;

import android.os.IBinder;

import com.seltatra.gaia.naked.entity.NakedStaticMethod;

/**
 * android.app.job.IJobScheduler
 */
public final class IJobSchedulerCAG {

    private IJobSchedulerCAG() {
    }

    public static final class G {

        private G() {
        }

        public static final class Stub {

            private static final NakedStaticMethod<Object> AS_INTERFACE =
                    new NakedStaticMethod<>("android.app.job.IJobScheduler$Stub", "asInterface", IBinder.class);

            private Stub() {
            }

            public static NakedStaticMethod<Object> asInterface() {
                return AS_INTERFACE;
            }
        }
    }
}
