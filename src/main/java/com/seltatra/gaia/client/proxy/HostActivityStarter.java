package com.seltatra.gaia.client.proxy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.client.ClientContext;
import com.seltatra.gaia.helper.compat.ActivityManagerCompat;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.naked.compat.android.app.ActivityTaskManagerCompat2;

import java.lang.reflect.InvocationTargetException;

/**
 * Issues the real start of a (stub) activity through the platform's activity task manager, under a
 * given caller package, so a result can be routed to resultTo.
 */
public final class HostActivityStarter {

    private static final String LOG_TAG = TagUtils.getTag(HostActivityStarter.class);

    private HostActivityStarter() {
    }

    /** @return the platform's start result, or START_CANCELED when the call failed */
    public static int startActivity(String callerPkg, Intent intent, IBinder resultTo, String resultWho,
                                    int requestCode, Bundle options) {
        try {
            return ActivityTaskManagerCompat2.Util.startActivity(callerPkg, intent, resultTo, resultWho, requestCode,
                    options);
        } catch (InvocationTargetException e) {
            Logger.warn(LOG_TAG, "startActivity failed: " + intent, e.getCause());
            return ActivityManagerCompat.START_CANCELED;
        } catch (ReflectiveOperationException e) {
            // No hidden task manager to call: the host context starts it, without result routing.
            Logger.warn(LOG_TAG, "startActivity through the host context: " + intent, e);
            Context context = ClientContext.get().getHostContext();
            Intent start = new Intent(intent);
            start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(start, options);
            return 0;
        }
    }

    /** @return the platform's start result, or START_CANCELED when the call failed */
    public static int startActivities(String callerPkg, Intent[] intents, String[] resolvedTypes, IBinder resultTo,
                                      Bundle options) {
        try {
            return ActivityTaskManagerCompat2.Util.startActivities(callerPkg, intents, resolvedTypes, resultTo,
                    options);
        } catch (InvocationTargetException e) {
            Logger.warn(LOG_TAG, "startActivities failed", e.getCause());
            return ActivityManagerCompat.START_CANCELED;
        } catch (ReflectiveOperationException e) {
            Logger.warn(LOG_TAG, "startActivities through the host context", e);
            Context context = ClientContext.get().getHostContext();
            Intent[] starts = new Intent[intents.length];
            for (int i = 0; i < intents.length; i++) {
                starts[i] = new Intent(intents[i]);
            }
            starts[0].addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivities(starts, options);
            return 0;
        }
    }
}
