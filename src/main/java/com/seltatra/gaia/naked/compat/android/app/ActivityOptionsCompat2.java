/*
 * Reads hidden ActivityOptions state by reflection. A launch Bundle is first turned into an
 * ActivityOptions object, and the two getters then query that object for its launch-task-behind
 * flag and its launch task id. Each reflective failure is logged and answered with the same
 * neutral value a null argument gets, so failures surface as defaults, not exceptions.
 */
package com.seltatra.gaia.naked.compat.android.app;

import android.os.Bundle;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.helper.utils.Logger;

/** Hidden members of android.app.ActivityOptions. */
public final class ActivityOptionsCompat2 {

    private static final String LOG_TAG = TagUtils.getTag(ActivityOptionsCompat2.class);

    private ActivityOptionsCompat2() {
    }

    public static final class Util {
        private Util() {
        }

        /** The hidden ActivityOptions.fromBundle, or null for no options. */
        public static Object getActivityOptions(Bundle bundle) {
            // A null bundle means no options, so no reflection is attempted.
            if (bundle == null) {
                return null;
            }
            try {
                // fromBundle is static, hence the null receiver; the method is looked up again on
                // each call.
                return Class.forName("android.app.ActivityOptions").getMethod("fromBundle", Bundle.class)
                        .invoke(null, bundle);
            } catch (ReflectiveOperationException e) {
                Logger.warn(LOG_TAG, "ActivityOptions.fromBundle failed", e);
                return null;
            }
        }

        /** The hidden ActivityOptions.getLaunchTaskBehind(); false for no options. */
        public static boolean getLaunchTaskBehind(Object options) {
            if (options == null) {
                return false;
            }
            try {
                // Looked up on the runtime class of options, so any object with a public
                // getLaunchTaskBehind method is accepted; the boxed result is unboxed on return.
                return (Boolean) options.getClass().getMethod("getLaunchTaskBehind").invoke(options);
            } catch (ReflectiveOperationException e) {
                Logger.warn(LOG_TAG, "ActivityOptions.getLaunchTaskBehind failed", e);
                return false;
            }
        }

        /** The hidden ActivityOptions.getLaunchTaskId(); -1 when none is set. */
        public static int getLaunchTaskId(Object options) {
            if (options == null) {
                return -1;
            }
            try {
                // The Integer result is unboxed; since -1 is also returned for null options and
                // for failures, callers cannot tell those cases apart from an unset id.
                return (Integer) options.getClass().getMethod("getLaunchTaskId").invoke(options);
            } catch (ReflectiveOperationException e) {
                Logger.warn(LOG_TAG, "ActivityOptions.getLaunchTaskId failed", e);
                return -1;
            }
        }
    }
}
