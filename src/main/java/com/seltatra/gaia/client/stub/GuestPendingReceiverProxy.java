/*
 * Unwraps a broadcast whose Intent was built around a RemoteIntent, then re-sends the inner target
 * intent through GuestActivityManager for the user id the wrapper records.
 */
package com.seltatra.gaia.client.stub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.client.proxy.CrashReporter;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.remote.RemoteIntent;
import com.seltatra.gaia.server.am.GuestActivityManager;

public class GuestPendingReceiverProxy extends BroadcastReceiver {

    private static final String TAG = TagUtils.getTag(GuestPendingReceiverProxy.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            Logger.logFormatted(TAG, "onReceive() with intent: %s", intent);

            RemoteIntent remoteIntent = new RemoteIntent(intent);
            Intent realIntent = remoteIntent.targetIntent;
            if (realIntent != null) {
                // -1 marks the extra as absent. An alarm count on the outer intent is copied onto
                // the inner one, which would otherwise not carry it.
                int alarmCount = intent.getIntExtra(Intent.EXTRA_ALARM_COUNT, -1);
                if (alarmCount != -1) {
                    realIntent.putExtra(Intent.EXTRA_ALARM_COUNT, alarmCount);
                }
                GuestActivityManager.sendBroadcastAsUser(realIntent, remoteIntent.userId);
            }

        } catch (Throwable tr) {
            // Any Throwable, including one from unwrapping, is caught so onReceive() never throws;
            // it is logged and reported with empty strings and a null last argument.
            Logger.logThrowable(TAG, "send broadcast exception: ", tr);
            CrashReporter.get()
                    .report(tr, "", "", "PendingReceiver",
                            null);
        }
    }

}
