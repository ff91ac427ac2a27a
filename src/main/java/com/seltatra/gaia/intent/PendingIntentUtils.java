package com.seltatra.gaia.intent;

import android.content.ComponentName;
import android.content.Intent;

import com.seltatra.gaia.TagUtils;

/** Recognises the host shell intents of guest PendingIntents. */
public final class PendingIntentUtils {

    private PendingIntentUtils() {
    }

    /**
     * The shell of an activity PendingIntent: aimed at the pending-activity proxy, with the
     * record's uuid as action.
     */
    public static boolean isPendingIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        ComponentName component = intent.getComponent();
        return component != null && TagUtils.PENDING_ACTIVITY_CLASS.equals(component.getClassName())
                && intent.getAction() != null;
    }
}
