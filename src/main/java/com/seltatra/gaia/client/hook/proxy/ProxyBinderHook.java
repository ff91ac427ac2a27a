package com.seltatra.gaia.client.hook.proxy;

import android.os.IBinder;

import java.lang.reflect.Method;

/**
 * Makes asBinder on the proxy interface return the proxy binder, so the proxy is passed on as the
 * hooked binder rather than the original.
 */
final class ProxyBinderHook extends MethodHook {

    private final IBinder proxyBinder;

    ProxyBinderHook(IBinder proxyBinder) {
        super("asBinder");
        this.proxyBinder = proxyBinder;
    }

    @Override
    public Object replaceResult(Object receiver, Method method, Object... args) {
        return proxyBinder;
    }
}
