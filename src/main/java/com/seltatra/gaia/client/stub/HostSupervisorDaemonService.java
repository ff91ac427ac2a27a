package com.seltatra.gaia.client.stub;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.helper.utils.Logger;

/**
 * A started service in the supervisor process: while it runs, the system keeps the process, and
 * START_STICKY has it started again after the process is killed.
 */
public class HostSupervisorDaemonService extends Service {

    private static final String LOG_TAG = TagUtils.getTag(HostSupervisorDaemonService.class);

    public static void start(Context context) {
        context.startService(new Intent(context, HostSupervisorDaemonService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug(LOG_TAG, "onStartCommand: %s", intent);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
