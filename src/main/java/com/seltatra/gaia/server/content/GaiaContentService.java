package com.seltatra.gaia.server.content;

import android.os.Binder;

import com.seltatra.gaia.server.GaiaServiceWrapper;
import com.seltatra.gaia.server.ServiceBinder;

/**
 * The guest content service; it has no calls of its own.
 */
public final class GaiaContentService extends Binder {

    private static final GaiaServiceWrapper SERVICE = new GaiaServiceWrapper("content", new GaiaContentService(), () -> {
    });

    private GaiaContentService() {
    }

    public static ServiceBinder get() {
        return SERVICE;
    }
}
