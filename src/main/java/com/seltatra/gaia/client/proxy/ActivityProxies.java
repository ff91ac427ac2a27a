package com.seltatra.gaia.client.proxy;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.IBinder;
import android.os.RemoteException;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.client.GProcessClient;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.remote.RemoteIntent;
import com.seltatra.gaia.server.ipc.IGuestActivityManager;

/** Ties the activities this process launches from stub intents to their records in the activity manager. */
public final class ActivityProxies {

    private static final String LOG_TAG = TagUtils.getTag(ActivityProxies.class);

    private static final ActivityProxies INSTANCE = new ActivityProxies();

    private ActivityProxies() {
    }

    public static ActivityProxies getInstance() {
        return INSTANCE;
    }

    /**
     * Reports a launching guest activity to the activity manager under the uuid of its record,
     * which the activity manager wrote into the stub intent.
     */
    public void bindActivity(Intent stubIntent, IBinder token, int taskId, Intent targetIntent, ActivityInfo info) {
        String uuid = new RemoteIntent(stubIntent).uuid;
        Logger.d(LOG_TAG, "bindActivity %s uuid=%s token=%s task=%s", info.name, uuid, token, taskId);
        IGuestActivityManager am = GProcessClient.getInstance().getActivityManager();
        if (am == null) {
            Logger.warn(LOG_TAG, "bindActivity %s: no activity manager", uuid);
            return;
        }
        try {
            am.recordActivityIntent(uuid, token, taskId, targetIntent);
        } catch (RemoteException e) {
            Logger.warn(LOG_TAG, "bindActivity: recordActivityIntent failed: %s", e.getMessage());
        }
    }
}
