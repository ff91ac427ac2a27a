package com.seltatra.gaia.server.am;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.helper.utils.Logger;

/**
 * Brings the activity side of the supervisor up before the app manager loads packages, so guest
 * starts and lifecycle reports find the activity manager ready.
 */
public final class ActivityMonitor {

    private static final String LOG_TAG = TagUtils.getTag(ActivityMonitor.class);

    private ActivityMonitor() {
    }

    public static void initialize() {
        GuestActivityManager manager = GuestActivityManager.getInstance();
        Logger.debug(LOG_TAG, "activity manager ready: %s", manager);
    }
}
