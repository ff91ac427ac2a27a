package com.seltatra.gaia.server;

import android.os.Binder;

/**
 * The auxiliary service the activity manager publishes; it has no calls of its own.
 */
public final class AuxiliaryService extends Binder {

    private static final GaiaServiceWrapper SERVICE = new GaiaServiceWrapper("auxiliary", new AuxiliaryService(), () -> {
    });

    private AuxiliaryService() {
    }

    public static GaiaServiceWrapper getServiceWrapper() {
        return SERVICE;
    }
}
