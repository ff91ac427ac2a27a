/*
 * A GuestProcessClient that does nothing: getters return null or 0, and attachProcess,
 * releaseProcess and dispatchEvent ignore their arguments. It does not extend Stub, and asBinder
 * returns null, so no Binder object stands behind it and no remote transaction can reach it.
 */
package com.seltatra.gaia.client;

import android.os.Bundle;
import android.os.IBinder;

import com.seltatra.gaia.remote.GuestProcessInfo;

public final class EmptyGuestProcessClient implements GuestProcessClient {

    @Override
    public final void attachProcess(IBinder clientBinder, GuestProcessInfo processInfo) {
    }

    @Override
    public final IBinder asBinder() {
        return null;
    }

    @Override
    public final String getProcessName() {
        return null;
    }

    @Override
    public final IBinder getClientBinder() {
        return null;
    }

    @Override
    public final IBinder getServiceBinder() {
        return null;
    }

    @Override
    public final int getProcessId() {
        return 0;
    }

    @Override
    public final String getProcessTag() {
        return null;
    }

    @Override
    public final void releaseProcess() {
    }

    @Override
    public final void dispatchEvent(String eventId, Bundle params) {
    }
}
