package com.seltatra.gaia.server.extension;

import android.os.Binder;

import com.seltatra.gaia.server.GaiaServiceWrapper;
import com.seltatra.gaia.server.ServiceBinder;

/**
 * The extension service; it has no calls of its own.
 */
public final class ExtensionService extends Binder {

    private static final GaiaServiceWrapper SERVICE = new GaiaServiceWrapper("extension", new ExtensionService(), () -> {
    });

    private ExtensionService() {
    }

    public static ServiceBinder get() {
        return SERVICE;
    }
}
