package com.seltatra.gaia.server.am;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.os.GaiaUserHandle;
import com.seltatra.gaia.redirect.IntentRedirector;
import com.seltatra.gaia.remote.PendingResultData;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in the supervisor for one manifest receiver of a guest app: registered with the
 * receiver's filter, it hands each broadcast to the activity manager, which delivers it in the
 * guest's process and finishes the broadcast when the guest is done.
 */
public class StaticReceiverProxy extends BroadcastReceiver {

    private static final String LOG_TAG = TagUtils.getTag(StaticReceiverProxy.class);

    private final int vuid;
    private final ActivityInfo info;
    /** The host filters of the same receiver and user registered before this one: a broadcast that one of them
     *  takes is theirs, so that the receiver gets it once, as on the platform. */
    private final List<IntentFilter> earlier;

    public StaticReceiverProxy(int vuid, ActivityInfo info, List<IntentFilter> earlier) {
        this.vuid = vuid;
        this.info = info;
        this.earlier = earlier;
    }

    /** Registers a proxy for the guest receiver on the host context, for the filter's actions and their host forms;
     *  registered holds the receiver's host filters for the user so far, and gets this one. */
    public static StaticReceiverProxy register(Context context, int vuid, ActivityInfo info, IntentFilter guestFilter,
                                               List<IntentFilter> registered) {
        StaticReceiverProxy proxy = new StaticReceiverProxy(vuid, info, new ArrayList<>(registered));
        IntentFilter filter = new IntentFilter(guestFilter);
        for (int i = 0; i < guestFilter.countActions(); i++) {
            filter.addAction(IntentRedirector.toHostAction(guestFilter.getAction(i)));
        }
        registered.add(filter);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.registerReceiver(proxy, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(proxy, filter);
        }
        return proxy;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.verbose(LOG_TAG, "onReceive %s for %s/%s", intent, info.packageName, info.name);
        // A broadcast for one user (the redirector's vuser id, -1 for all) reaches that user's proxies only.
        int vuserId = intent.getIntExtra("GaiaKey@_vuser_id_", GaiaUserHandle.VUSER_ALL.getIdentifier());
        if (vuserId != GaiaUserHandle.VUSER_ALL.getIdentifier() && vuserId != GaiaUserHandle.getVuserId(vuid)) {
            return;
        }
        // An explicit or package-limited guest broadcast reaches that receiver or app only.
        Intent guestIntent = intent.getParcelableExtra("GaiaKey@_guest_intent_");
        ComponentName component = guestIntent == null ? null : guestIntent.getComponent();
        String targetPackage = component != null ? component.getPackageName() : guestIntent == null ? null : guestIntent.getPackage();
        if (component != null && !component.getClassName().equals(info.name)
                || targetPackage != null && !targetPackage.equals(info.packageName)) {
            return;
        }
        for (IntentFilter filter : earlier) {
            if (filter.match(context.getContentResolver(), intent, false, LOG_TAG) >= 0) {
                return;
            }
        }
        PendingResultData pendingResult = new PendingResultData(goAsync());
        GuestActivityManager.getInstance().handleStaticBroadcast(vuid, info, intent, pendingResult);
    }
}
