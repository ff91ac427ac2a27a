package com.seltatra.gaia.remote;

import android.content.ComponentName;
import android.content.Intent;

import com.seltatra.gaia.os.GaiaUserHandle;

/**
 * A guest intent carried inside a host intent: the stub-activity intent that
 * {@link StubIntentData} writes, and the shell of a guest PendingIntent. One constructor writes the
 * extras, the other reads them back.
 */
public class RemoteIntent {

    static final String KEY_UUID = "GaiaKey@_uuid_";
    static final String KEY_TARGET_INTENT = "GaiaKey@_target_intent_";
    static final String KEY_TARGET_COMPONENT = "GaiaKey@_target_component_";
    static final String KEY_USER_ID = "GaiaKey@_user_id_";
    static final String KEY_FOREGROUND = "GaiaKey@_foreground_";

    /** The host intent the values were read from (for a stub activity, the stub intent). */
    public final Intent originalIntent;
    public final String uuid;
    /** The guest intent, or null when the host intent carries none. */
    public final Intent targetIntent;
    /**
     * Read from a host intent: the guest component flattened (the handler proxy looks the guest
     * activity up by it), else the guest intent's package. Written: the guest intent's package.
     */
    public final String packageName;
    /** The virtual user the guest intent belongs to. */
    public final int userId;
    /** For a service PendingIntent: start it as a foreground service. */
    public final boolean foreground;

    /** Reads the values that {@link #writeToIntent} or {@link StubIntentData#writeTo} stored. */
    public RemoteIntent(Intent intent) {
        originalIntent = intent;
        uuid = intent.getStringExtra(KEY_UUID);
        targetIntent = intent.getParcelableExtra(KEY_TARGET_INTENT);
        ComponentName component = intent.getParcelableExtra(KEY_TARGET_COMPONENT);
        if (component == null && targetIntent != null) {
            component = targetIntent.getComponent();
        }
        packageName = component != null ? component.flattenToString()
                : (targetIntent != null ? targetIntent.getPackage() : null);
        userId = intent.getIntExtra(KEY_USER_ID, 0);
        foreground = intent.getBooleanExtra(KEY_FOREGROUND, false);
    }

    /**
     * @param vuid the guest's uid; its virtual user is what the readers use
     */
    public RemoteIntent(String uuid, Intent targetIntent, boolean foreground, int vuid) {
        this.originalIntent = null;
        this.uuid = uuid;
        this.targetIntent = targetIntent;
        this.packageName = targetIntent == null ? null : targetIntent.getPackage();
        this.userId = GaiaUserHandle.getVuserId(vuid);
        this.foreground = foreground;
    }

    public void writeToIntent(Intent intent) {
        intent.putExtra(KEY_UUID, uuid);
        intent.putExtra(KEY_TARGET_INTENT, targetIntent);
        intent.putExtra(KEY_USER_ID, userId);
        intent.putExtra(KEY_FOREGROUND, foreground);
    }
}
