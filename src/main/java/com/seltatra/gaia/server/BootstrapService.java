package com.seltatra.gaia.server;

import android.os.Binder;

/**
 * The supervisor service registered first; it has no calls of its own.
 */
public final class BootstrapService extends Binder {

    private static final GaiaServiceWrapper SERVICE = new GaiaServiceWrapper("bootstrap", new BootstrapService(), () -> {
    });

    private BootstrapService() {
    }

    public static ServiceBinder get() {
        return SERVICE;
    }
}
