package com.seltatra.gaia.client.stub;

import android.app.Activity;
import android.os.Bundle;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.client.GProcessClient;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.remote.RemoteIntent;

/**
 * Target of the host PendingIntents the activity manager makes for a guest activity
 * (TagUtils.PENDING_ACTIVITY_CLASS): it hands the shell intent back to the activity manager, which
 * finds the pending record by its uuid and starts the guest activity, then closes.
 */
public class GuestPendingActivityProxy extends Activity {

    private static final String LOG_TAG = TagUtils.getTag(GuestPendingActivityProxy.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            RemoteIntent remoteIntent = new RemoteIntent(getIntent());
            int result = GProcessClient.getInstance().getActivityManager()
                    .startActivityWithResult(getIntent(), null, null, -1, null, remoteIntent.userId);
            Logger.d(LOG_TAG, "pending activity %s started: %s", getIntent(), result);
        } catch (Throwable e) {
            Logger.e(LOG_TAG, e);
        }
        finish();
    }
}
