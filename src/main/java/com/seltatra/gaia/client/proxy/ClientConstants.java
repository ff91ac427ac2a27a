package com.seltatra.gaia.client.proxy;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.seltatra.gaia.server.pm.LibraryRegistry;

/** Lookups the client makes in the container's package registry. */
public final class ClientConstants {

    /** Flags for resolving a guest service in the registry and in the host PackageManager. */
    public static final int RESOLVE_FLAGS = 0;

    private static final ClientConstants INSTANCE = new ClientConstants();

    private ClientConstants() {
    }

    public static ClientConstants getInstance() {
        return INSTANCE;
    }

    /**
     * The guest activity named by a stub intent, for a virtual user.
     *
     * @param component the flattened guest component the activity manager wrote into the stub
     *                  intent (RemoteIntent.packageName)
     */
    public ActivityInfo getActivityInfo(String component, int flags, int userId) {
        ComponentName name = component == null ? null : ComponentName.unflattenFromString(component);
        if (name == null) {
            return null;
        }
        ResolveInfo resolveInfo = LibraryRegistry.get().resolveIntent(new Intent().setComponent(name), null,
                flags, userId);
        return resolveInfo == null ? null : resolveInfo.activityInfo;
    }
}
