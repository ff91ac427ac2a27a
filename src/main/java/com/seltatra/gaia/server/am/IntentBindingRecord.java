package com.seltatra.gaia.server.am;

import android.content.Intent;
import android.os.IBinder;
import android.util.ArrayMap;

/**
 * The binding of one service for one intent: the binder the service returned from onBind and the
 * processes bound to it.
 */
public class IntentBindingRecord {

    public final ServiceRecord service;
    public final Intent.FilterComparison intent;
    public final ArrayMap<ProcessRecordG, ServiceConnectionRecord> apps = new ArrayMap<>();
    public IBinder binder;
    /** onBind was asked for. */
    public boolean requested;
    /** onBind answered (publishService). */
    public boolean received;
    /** The service holds a binding for this intent (onUnbind is owed). */
    public boolean hasBound;
    /** onUnbind asked for onRebind on the next bind. */
    public boolean doRebind;

    public IntentBindingRecord(ServiceRecord service, Intent.FilterComparison intent) {
        this.service = service;
        this.intent = intent;
    }

    @Override
    public String toString() {
        return "IntentBindingRecord{" + intent.getIntent() + " apps=" + apps.size() + " received=" + received + "}";
    }
}
