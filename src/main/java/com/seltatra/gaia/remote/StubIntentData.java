package com.seltatra.gaia.remote;

import android.content.ComponentName;
import android.content.Intent;

/**
 * What a stub-activity intent carries for the guest activity it hosts: the record's uuid (the
 * stub reports back with it), the guest intent, its component and the virtual user. Read back
 * with {@link RemoteIntent#RemoteIntent(Intent)}.
 */
public class StubIntentData {

    private final String uuid;
    private final Intent guestIntent;
    private final ComponentName component;
    private final int vuserId;

    public StubIntentData(String uuid, Intent guestIntent, ComponentName component, int vuserId) {
        this.uuid = uuid;
        this.guestIntent = guestIntent;
        this.component = component;
        this.vuserId = vuserId;
    }

    public void writeTo(Intent stubIntent) {
        stubIntent.putExtra(RemoteIntent.KEY_UUID, uuid);
        stubIntent.putExtra(RemoteIntent.KEY_TARGET_INTENT, guestIntent);
        stubIntent.putExtra(RemoteIntent.KEY_TARGET_COMPONENT, component);
        stubIntent.putExtra(RemoteIntent.KEY_USER_ID, vuserId);
    }
}
