package com.seltatra.gaia.server.base;

import android.os.Binder;

import com.seltatra.gaia.server.GaiaServiceWrapper;
import com.seltatra.gaia.server.ServiceBinder;

/**
 * The base system service; it has no calls of its own.
 */
public final class BaseSystemService extends Binder {

    private static final GaiaServiceWrapper SERVICE = new GaiaServiceWrapper("base_system", new BaseSystemService(), () -> {
    });

    private BaseSystemService() {
    }

    public static ServiceBinder get() {
        return SERVICE;
    }
}
