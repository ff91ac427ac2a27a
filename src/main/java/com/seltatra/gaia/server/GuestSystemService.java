package com.seltatra.gaia.server;

import android.os.Binder;

/**
 * The guest system service; it has no calls of its own.
 */
public final class GuestSystemService extends Binder {

    private static final GaiaServiceWrapper SERVICE = new GaiaServiceWrapper("guest_system", new GuestSystemService(), () -> {
    });

    private GuestSystemService() {
    }

    public static ServiceBinder get() {
        return SERVICE;
    }
}
