/*
 * Looks up the IActivityManager interface class by name on each ORG_CLASS call, yielding null
 * instead of throwing where the platform lacks it.
 */
package com.seltatra.gaia.naked.metadata.android.app;

import com.seltatra.gaia.naked.entity.NakedReflect;

/**
 * android.app.IActivityManager
 */
public final class IActivityManagerCAG {

    private IActivityManagerCAG() {
    }

    public static final class G {

        private G() {
        }

        public static Class<?> ORG_CLASS() {
            return NakedReflect.classOrNull("android.app.IActivityManager");
        }
    }
}
