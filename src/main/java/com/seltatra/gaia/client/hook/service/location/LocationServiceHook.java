/*
 * Gives ServiceHook the location service name, converts the service binder to the location manager
 * interface, and wraps that interface in a LocationInterfaceHolder whose hook list depends on
 * platform level.
 */
package com.seltatra.gaia.client.hook.service.location;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.support.annotation.Nullable;

import com.seltatra.gaia.client.hook.proxy.InterfaceHolder;
import com.seltatra.gaia.client.hook.proxy.ServiceHook;
import com.seltatra.gaia.naked.metadata.android.location.ILocationManagerCAG;

/**
 * Hook for service 'location'
 */
public final class LocationServiceHook extends ServiceHook {

    private static final String SERVICE_NAME = Context.LOCATION_SERVICE;

    @Override
    @Nullable
    protected final IInterface asInterface(@Nullable IBinder baseBinder) {
        // A missing service binder yields null, so install ends without a proxy and logs its
        // failure warning.
        if (baseBinder == null) {
            return null;
        }
        return (IInterface) ILocationManagerCAG.G.Stub.asInterface().call(baseBinder);
    }

    @Override
    @Nullable
    protected final InterfaceHolder<IInterface> createHolder(@Nullable IInterface inf) {
        // A null interface produces no holder, and ServiceHook then skips onHooked.
        if (inf == null) {
            return null;
        }
        return new LocationInterfaceHolder(inf);
    }

    @Override
    protected final String serviceName() {
        return SERVICE_NAME;
    }
}
