package com.seltatra.gaia.naked.compat.android.app;

import android.os.IBinder;

import com.seltatra.gaia.naked.entity.NakedMethod;

/**
 * android.app.IActivityManager calls made on the process's activity manager.
 */
public final class IActivityManagerCompat2 {

    /**
     * int getTaskForActivity(IBinder token, boolean onlyRoot)
     */
    private static final NakedMethod<Integer> GET_TASK_FOR_ACTIVITY =
            new NakedMethod<>("android.app.IActivityManager", "getTaskForActivity", IBinder.class, boolean.class);

    private IActivityManagerCompat2() {
    }

    public static final class Util {

        private Util() {
        }

        /**
         * The task of the activity, not only of a task's root activity.
         */
        public static int getTaskForActivity(IBinder token) {
            return GET_TASK_FOR_ACTIVITY.call(ActivityManagerNativeCompat2.Util.getIActivityManager(), token, false);
        }
    }
}
