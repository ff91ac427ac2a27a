package com.seltatra.gaia.redirect;

import android.content.ComponentName;
import android.content.Intent;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.helper.utils.Logger;

/**
 * Turns guest broadcasts into host broadcasts and back. Guest receivers live in host processes,
 * so a guest broadcast is sent to the host package, carrying the guest intent and its virtual
 * user.
 */
public final class IntentRedirector {

    private static final String LOG_TAG = TagUtils.getTag(IntentRedirector.class);

    static final String KEY_GUEST_INTENT = "GaiaKey@_guest_intent_";
    static final String KEY_VUSER_ID = "GaiaKey@_vuser_id_";

    private IntentRedirector() {
    }

    /**
     * @return the host broadcast for the guest intent, or null to drop it (nothing could receive
     * an intent with neither action nor component)
     */
    public static Intent redirectBroadcast(Intent intent, int vuserId) {
        if (intent.getAction() == null && intent.getComponent() == null) {
            Logger.verbose(LOG_TAG, "redirectBroadcast drops an intent without action or component: %s", intent);
            return null;
        }
        Intent hostIntent = new Intent(intent);
        ComponentName component = hostIntent.getComponent();
        if (component != null && !TagUtils.isHostPackage(component.getPackageName())) {
            hostIntent.setComponent(null);
        }
        if (hostIntent.getComponent() == null) {
            hostIntent.setPackage(TagUtils.HOST_PKG);
        }
        hostIntent.putExtra(KEY_GUEST_INTENT, new Intent(intent));
        hostIntent.putExtra(KEY_VUSER_ID, vuserId);
        return hostIntent;
    }

    /** Removes the container's keys, so the guest sees its own intent only. */
    public static void prepareGuestIntent(Intent intent) {
        intent.removeExtra(KEY_GUEST_INTENT);
        intent.removeExtra(KEY_VUSER_ID);
    }
}
