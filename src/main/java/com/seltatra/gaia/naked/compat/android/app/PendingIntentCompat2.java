/*
 * Reads the private target field of a PendingIntent by reflection and returns it as an IInterface;
 * reflective failures are logged and turned into null.
 */
package com.seltatra.gaia.naked.compat.android.app;

import android.app.PendingIntent;
import android.os.IInterface;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.helper.utils.Logger;

import java.lang.reflect.Field;

/** Hidden members of android.app.PendingIntent. */
public final class PendingIntentCompat2 {

    private static final String LOG_TAG = TagUtils.getTag(PendingIntentCompat2.class);

    private PendingIntentCompat2() {
    }

    public static final class Util {
        private Util() {
        }

        /** The private PendingIntent.mTarget (the IIntentSender), or null. */
        public static IInterface getMTarget(PendingIntent pendingIntent) {
            try {
                // The field is looked up and made accessible on every call; nothing is cached.
                Field field = PendingIntent.class.getDeclaredField("mTarget");
                field.setAccessible(true);
                return (IInterface) field.get(pendingIntent);
            } catch (ReflectiveOperationException e) {
                Logger.warn(LOG_TAG, "PendingIntent.mTarget failed", e);
                return null;
            }
        }
    }
}
