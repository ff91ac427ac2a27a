package com.seltatra.gaia.redirect;

import android.content.ComponentName;
import android.content.Intent;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.client.broadcast.ProtectedBroadcasts;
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

    /** An app may not send a protected action, so the container sends it under this prefix. */
    private static final String PROTECTED_PREFIX = TagUtils.HOST_PKG + "_GaiaProtected_";
    /** Host action of a broadcast to one guest receiver, or to one guest app without an action. */
    public static final String ACTION_DIRECT = TagUtils.HOST_PKG + "_GaiaDirect_";

    private IntentRedirector() {
    }

    /**
     * @return the host broadcast for the guest intent, or null to drop it (nothing could receive
     * an intent with neither action, component nor package)
     */
    public static Intent redirectBroadcast(Intent intent, int vuserId) {
        if (intent.getAction() == null && intent.getComponent() == null && intent.getPackage() == null) {
            Logger.verbose(LOG_TAG, "redirectBroadcast drops an intent without action, component or package: %s", intent);
            return null;
        }
        Intent hostIntent = new Intent(intent);
        String action = toHostAction(intent.getAction());
        ComponentName component = hostIntent.getComponent();
        if (component != null && !TagUtils.isHostPackage(component.getPackageName())) {
            hostIntent.setComponent(null);
            // Each guest receiver's proxy for ACTION_DIRECT takes it, whatever the receiver's filters.
            action = null;
        }
        if (hostIntent.getComponent() == null) {
            hostIntent.setPackage(TagUtils.HOST_PKG);
            hostIntent.setAction(action == null ? ACTION_DIRECT : action);
        }
        hostIntent.putExtra(KEY_GUEST_INTENT, new Intent(intent).setAction(toGuestAction(intent.getAction())));
        hostIntent.putExtra(KEY_VUSER_ID, vuserId);
        return hostIntent;
    }

    /** @return the action a host broadcast or proxy filter uses for the guest action */
    public static String toHostAction(String action) {
        String guestAction = toGuestAction(action);
        return ProtectedBroadcasts.isProtected(guestAction) ? PROTECTED_PREFIX + guestAction : action;
    }

    private static String toGuestAction(String action) {
        return action != null && action.startsWith(PROTECTED_PREFIX) ? action.substring(PROTECTED_PREFIX.length()) : action;
    }

    /** Removes the container's keys, so the guest sees its own intent only. */
    public static void prepareGuestIntent(Intent intent) {
        intent.removeExtra(KEY_GUEST_INTENT);
        intent.removeExtra(KEY_VUSER_ID);
    }
}
