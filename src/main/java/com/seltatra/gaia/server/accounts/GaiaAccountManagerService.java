package com.seltatra.gaia.server.accounts;

import android.content.Context;
import android.os.Binder;

import com.seltatra.gaia.server.GaiaServiceWrapper;
import com.seltatra.gaia.server.ServiceBinder;

/**
 * The guest account service ("account"); it has no calls of its own.
 */
public final class GaiaAccountManagerService extends Binder {

    private static final GaiaServiceWrapper SERVICE = new GaiaServiceWrapper(Context.ACCOUNT_SERVICE, new GaiaAccountManagerService(), () -> {
    });

    private GaiaAccountManagerService() {
    }

    public static ServiceBinder get() {
        return SERVICE;
    }
}
