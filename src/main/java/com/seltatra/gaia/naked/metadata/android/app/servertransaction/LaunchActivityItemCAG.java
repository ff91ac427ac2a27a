/*
 * Provides shared handles on the mIntent and mInfo fields of LaunchActivityItem, typed as Intent
 * and ActivityInfo, for API 28 and later. Each field resolves on its first get or set, so the
 * handles can be created on older platforms; only using them there throws IllegalStateException.
 */
package com.seltatra.gaia.naked.metadata.android.app.servertransaction;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.seltatra.gaia.naked.entity.NakedObject;

/** Hidden fields of android.app.servertransaction.LaunchActivityItem. */
public final class LaunchActivityItemCAG {
    private static final String CLASS_NAME = "android.app.servertransaction.LaunchActivityItem";

    private LaunchActivityItemCAG() {
    }

    /** API 28 and later. */
    public static final class P28 {
        private static final NakedObject<Intent> M_INTENT = new NakedObject<>(CLASS_NAME, "mIntent");
        private static final NakedObject<ActivityInfo> M_INFO = new NakedObject<>(CLASS_NAME, "mInfo");

        private P28() {
        }

        public static NakedObject<Intent> mIntent() {
            return M_INTENT;
        }

        public static NakedObject<ActivityInfo> mInfo() {
            return M_INFO;
        }
    }
}
