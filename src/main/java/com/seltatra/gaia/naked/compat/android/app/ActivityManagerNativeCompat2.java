/*
 * Returns the process's IActivityManager interface by choosing between two reflective accessors:
 * the activity-manager singleton when ApiLevels reports one, otherwise the older native default.
 */
package com.seltatra.gaia.naked.compat.android.app;

import android.os.IInterface;

import com.seltatra.commons.utils.ApiLevels;
import com.seltatra.gaia.naked.metadata.android.app.ActivityManagerCAG;
import com.seltatra.gaia.naked.metadata.android.app.ActivityManagerNativeCAG;

/**
 * The process's IActivityManager, wherever the running level keeps it.
 */
public final class ActivityManagerNativeCompat2 {

    private ActivityManagerNativeCompat2() {
    }

    public static final class Util {

        private Util() {
        }

        public static IInterface getIActivityManager() {
            // Checked on every call, so the branch always follows the running level rather than a
            // cached choice.
            if (ApiLevels.hasActivityManagerSingleton()) {
                return (IInterface) ActivityManagerCAG.O26.getService().call();
            }
            return (IInterface) ActivityManagerNativeCAG.G.getDefault().call();
        }
    }
}
