package com.seltatra.gaia.client.hook.proxy;

import android.os.IBinder;
import android.os.IInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.binder.ProxyBinder;
import com.seltatra.gaia.client.interfaces.InvocationStub;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.naked.compat.android.os.ServiceManagerCompat2;

/**
 * Hook for IBinder (system service)
 */
public abstract class ServiceHook implements InvocationStub {

    private static final String TAG = TagUtils.getTag(ServiceHook.class);

    /**
     * Null until install runs, and stays null when the service or its interface cannot be
     * obtained.
     */
    private InterfaceHolder<IInterface> holder;

    private IBinder proxyBinder;

    private IInterface hookedInterface;

    /**
     * To specify the service name
     *
     * @return name of service
     */
    protected abstract String serviceName();

    /**
     * Subclasses must accept a null binder, because getServiceBinder may return null when no
     * service is registered under serviceName().
     */
    @Nullable
    protected abstract IInterface asInterface(@Nullable IBinder baseBinder);

    @Nullable
    private IBinder getServiceBinder() {
        return ServiceManagerCompat2.Util.getService(serviceName());
    }

    /**
     * create Holder of IInterface
     *
     * @param inf base Interface
     * @return a new Holder, maybe null
     */
    @Nullable
    protected InterfaceHolder<IInterface> createHolder(@Nullable IInterface inf) {
        return inf != null ? new InterfaceHolder<>(inf) : null;
    }

    @Nullable
    private static IBinder createProxyBinder(@Nullable IBinder baseBinder, @Nullable InterfaceHolder<IInterface> holder) {
        return baseBinder != null && holder != null ? new ProxyBinder(baseBinder, holder.getProxy()) : null;
    }

    /**
     * Called only with a non-null holder, and before the proxy interface is read and the proxy
     * binder is built, so hooks added here exist before registration.
     */
    protected void onHooked(@NonNull InterfaceHolder<IInterface> holder) {

    }

    /**
     * register it replaced system service.
     * It just register proxy to system, override it if you want another operator.
     *
     * @param hookInf   Interface which has been hooked
     * @param proxyBase proxy binder which include hookInf
     * @return if it had been registered successfully
     */
    protected boolean registerService(IInterface hookInf, IBinder proxyBase) {
        if (proxyBase == null) {
            return false;
        }
        ServiceManagerCompat2.Util.putService(serviceName(), proxyBase);
        return true;
    }

    /**
     * Do the real install job
     */
    @Override
    public void install() {
        IBinder baseBinder = getServiceBinder();
        IInterface baseIf = asInterface(baseBinder);
        holder = createHolder(baseIf);
        if (holder != null) {
            onHooked(holder);
        }
        // Both stay null when no holder was made. registerService then gets a null proxy, returns
        // false, and the warning below is logged.
        hookedInterface = holder != null ? holder.getProxy() : null;
        proxyBinder = createProxyBinder(baseBinder, holder);
        if (holder != null && proxyBinder != null)
            holder.addHook(new ProxyBinderHook(proxyBinder));

        if (registerService(hookedInterface, proxyBinder)) {
            Logger.info(TAG, "hook service(%s) base=%s and proxy=%s", serviceName(),
                    baseBinder, proxyBinder);
        } else {
            Logger.warn(TAG, "hook service(%s) failed", serviceName());
        }
    }

    @Override
    public boolean isEnabled() {
        // Enabled while a service binder exists and is not already this proxy, so a repeated
        // install is skipped. Any failure during the lookup counts as enabled.
        try {
            IBinder binder = getServiceBinder();
            return binder != null && proxyBinder != binder;
        } catch (Throwable e) {
            return true;
        }
    }

    public final InterfaceHolder<IInterface> getHolder() {
        return holder;
    }

    public final IBinder getProxyBinder() {
        return proxyBinder;
    }

    private IInterface getInterface() {
        return hookedInterface;
    }

}
