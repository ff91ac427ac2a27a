package com.seltatra.gaia.server;

import android.os.Binder;

/**
 * The supervisor service registered before the basic data is set up; it has no calls of its own.
 */
public final class PreInitService extends Binder {

    private static final GaiaServiceWrapper SERVICE = new GaiaServiceWrapper("pre_init", new PreInitService(), () -> {
    });

    private PreInitService() {
    }

    public static ServiceBinder get() {
        return SERVICE;
    }
}
