package com.seltatra.gaia.client.stub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.remote.RemoteIntent;
import com.seltatra.gaia.server.am.GuestActivityManager;

/**
 * The host activity a guest activity PendingIntent opens: it hands the shell intent to the
 * activity manager, which finds the PendingIntent by its uuid and starts the guest activity.
 */
public class GuestPendingActivityProxy extends Activity {

    private static final String TAG = TagUtils.getTag(GuestPendingActivityProxy.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        try {
            RemoteIntent remoteIntent = new RemoteIntent(intent);
            int result = GuestActivityManager.getInstance().startActivityWithResult(intent, null, null, -1, null,
                    remoteIntent.userId);
            Logger.debug(TAG, "pending activity %s started: %d", remoteIntent.uuid, result);
        } catch (Throwable tr) {
            Logger.logThrowable(TAG, "start pending activity exception: ", tr);
        }
        finish();
    }
}
