/*
 * Runs as a one-shot started service. For each start request it unwraps the RemoteIntent, resolves
 * the target service for the recorded user, makes the inner intent explicit and starts it, then
 * stops itself for that start id. The start goes to GuestActivityManager first; only when that
 * returns null does it fall back to the platform's startService or startForegroundService through
 * the ClientContext Context.
 */
package com.seltatra.gaia.client.stub;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import com.seltatra.commons.utils.ApiLevels;
import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.client.ClientContext;
import com.seltatra.gaia.client.proxy.ClientConstants;
import com.seltatra.gaia.client.proxy.CrashReporter;
import com.seltatra.gaia.helper.utils.ComponentUtils;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.helper.utils.PkgUtils;
import com.seltatra.gaia.remote.RemoteIntent;
import com.seltatra.gaia.server.am.GuestActivityManager;
import com.seltatra.gaia.server.pm.LibraryRegistry;

public class GuestPendingServiceProxy extends Service {

    private static final String TAG = TagUtils.getTag(GuestPendingServiceProxy.class);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.logFormatted(TAG, "onStartCommand() startId=%s with intent: %s", startId,
                intent);
        // A null intent, or a wrapper with no target, skips all work but still reaches stopSelf()
        // below.
        if (intent != null ) {
            RemoteIntent remoteIntent = new RemoteIntent(intent);
            Intent realIntent = remoteIntent.targetIntent;
            if (realIntent != null) {

                int remoteUserId = remoteIntent.userId;
                ServiceInfo serviceInfo = resolveServiceInfo(realIntent, remoteUserId);

                // When neither resolver finds the service, the request is dropped without a log
                // line.
                if (serviceInfo != null) {
                    // Setting the resolved component makes the inner intent explicit, so the start
                    // goes to exactly the service resolveServiceInfo() chose.
                    realIntent.setComponent(ComponentUtils.toComponentName(serviceInfo));

                    // Only a null result from startGuestService() leads to the platform fallbacks.
                    // A throw from any of the three starts is caught here, so the method still
                    // stops itself.
                    try {
                        // A guest service starts in its own process for the user the PendingIntent
                        // was made in: this process is no guest's, so its Context calls go to the
                        // platform unchanged.
                        // startForegroundService exists only on API 26 and up. Below that, a
                        // foreground request falls back to a plain startService.
                        if (GuestActivityManager.getInstance()
                                .startGuestService(null, realIntent, remoteUserId) != null) {
                            Logger.logFormatted(TAG, "guest service started for user %s", remoteUserId);
                        } else if (remoteIntent.foreground && ApiLevels.isAtLeastO()) {
                            ClientContext
                                    .get()
                                    .getContext()
                                    .startForegroundService(realIntent);
                        } else {
                            ClientContext
                                    .get()
                                    .getContext()
                                    .startService(realIntent);
                        }
                    } catch (Throwable tr) {
                        Logger.logThrowable(TAG, "start service exception: ", tr);
                        CrashReporter.get()
                                .report(tr, "", "", "PendingService",
                                        null);
                    }
                }

            }
        }
        // stopSelf(startId) stops the service only if startId is the latest start it received, so
        // overlapping requests do not cut each other short. START_NOT_STICKY keeps the system from
        // recreating the service after it is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    // 先在 Gaia 内部解析服务，找不到时再从宿主 PackageManager 中解析
    @SuppressLint("WrongConstant")
    private static ServiceInfo resolveServiceInfo(Intent raw, int remoteUserId) {
        ResolveInfo resolveInfo = LibraryRegistry.get().resolveService(raw, raw.getType(),
                ClientConstants.RESOLVE_FLAGS, remoteUserId);

        if (resolveInfo != null) {
            return resolveInfo.serviceInfo;
        }

        resolveInfo = ClientContext.get()
                .getPackageManager().resolveService(raw, ClientConstants.RESOLVE_FLAGS);
        if (resolveInfo != null && resolveInfo.serviceInfo != null
                && PkgUtils.isSystemApp(resolveInfo.serviceInfo.applicationInfo)) {
            return resolveInfo.serviceInfo;
        }

        return null;
    }

    /**
     * Binding is refused; the proxy handles started requests only.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
