/*
 * Holder for the location service interface. It registers SanitizeArgsHook for named methods
 * chosen by platform level, so each such call has its arguments passed through ArgsUtils.fixArgs
 * before it proceeds.
 */
package com.seltatra.gaia.client.hook.service.location;

import android.os.Build;
import android.os.IInterface;

import com.seltatra.commons.utils.ApiLevels;
import com.seltatra.gaia.client.hook.proxy.HookMethods;
import com.seltatra.gaia.client.hook.proxy.SanitizeArgsHook;
import com.seltatra.gaia.client.hook.proxy.ServiceHolderBase;

/**
 * Holder for location service interface
 */
@HookMethods(value = LocationHookMethods.class)
public final class LocationInterfaceHolder extends ServiceHolderBase<IInterface> {

    public LocationInterfaceHolder(IInterface impl) {
        super(impl);
    }

    @Override
    protected final void addMethodProxies() {
        // The three level checks are independent, so a device that passes more than one gets every
        // matching group of hooks.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            addHook(new SanitizeArgsHook("addProximityAlert"));
        }

        // Geofence and NMEA listener methods share this single level check.
        if (ApiLevels.isJellyBeanOrLater()) {
            addHook(new SanitizeArgsHook("requestGeofence"));
            addHook(new SanitizeArgsHook("removeGeofence"));

            addHook(new SanitizeArgsHook("addNmeaListener"));
            addHook(new SanitizeArgsHook("removeNmeaListener"));
        }

        // Test provider methods are hooked only where isOreoOrLater holds. On other levels, calls
        // to them run without argument fixing.
        if (ApiLevels.isOreoOrLater()) {
            addHook(new SanitizeArgsHook("addTestProvider"));
            addHook(new SanitizeArgsHook("removeTestProvider"));

            addHook(new SanitizeArgsHook("setTestProviderLocation"));
            addHook(new SanitizeArgsHook("setTestProviderEnabled"));
            addHook(new SanitizeArgsHook("setTestProviderStatus"));

            addHook(new SanitizeArgsHook("clearTestProviderLocation"));
            addHook(new SanitizeArgsHook("clearTestProviderEnabled"));
            addHook(new SanitizeArgsHook("clearTestProviderStatus"));
        }

    }
}
