/*
 * Replaces the process's cached activity manager interface with the proxy object of an
 * ActivityManagerProxy. The original interface is read once from ActivityManagerNativeCompat2 and
 * cached. The holder wrapping it is also built lazily, and both use double-checked locking on
 * this. createHolder must run before registerService, because registerService returns false while
 * no proxy exists. Otherwise it writes the proxy into whichever static holder this API level uses
 * and then calls the base registration. isEnabled reports whether the platform's cached interface
 * has drifted away from the proxy.
 */
package com.seltatra.gaia.client.hook.activity;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.support.annotation.Nullable;

import com.seltatra.commons.utils.ApiLevels;
import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.client.hook.proxy.InterfaceHolder;
import com.seltatra.gaia.client.hook.proxy.ServiceHook;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.naked.compat.android.app.ActivityManagerNativeCompat2;
import com.seltatra.gaia.naked.compat.android.util.SingletonCompat2;
import com.seltatra.gaia.naked.entity.NakedStaticObject;
import com.seltatra.gaia.naked.metadata.android.app.ActivityManagerCAG;
import com.seltatra.gaia.naked.metadata.android.app.ActivityManagerNativeCAG;
import com.seltatra.gaia.naked.metadata.android.app.IActivityManagerCAG;
import com.seltatra.gaia.naked.metadata.android.util.SingletonCAG;

public class ActivityManagerHook extends ServiceHook {

    private static final String TAG = TagUtils.getTag(ActivityManagerHook.class);

    private static final String SERVICE_NAME = Context.ACTIVITY_SERVICE;

    /**
     * The interface read before any swap. It is volatile so the unlocked first check in
     * getOriginal sees a fully published value.
     */
    private volatile IInterface original; // origin ams
    private volatile ActivityManagerProxy proxy;

    public ActivityManagerHook() {
    }

    @Override
    protected final String serviceName() {
        return SERVICE_NAME;
    }

    @Nullable
    @Override
    protected final IInterface asInterface(@Nullable IBinder iBinder) {
        // The binder argument is ignored. The interface always comes from the platform's cached
        // activity manager, via getOriginal.
        return getOriginal();
    }

    private IInterface getOriginal() {
        if (original != null) {
            return original;
        }
        // If the lookup returns null, original stays null and the next call tries again.
        synchronized (this) {
            if (original != null) {
                return original;
            }
            original = ActivityManagerNativeCompat2.Util.getIActivityManager();
        }
        return original;
    }

    private static IInterface getInterface() {
        return ActivityManagerNativeCompat2.Util.getIActivityManager();
    }

    @Nullable
    @Override
    protected final InterfaceHolder<IInterface> createHolder(@Nullable IInterface origin) {
        // origin is ignored. The holder is always built around getOriginal, so the hook and the
        // holder share one interface.
        return getOrCreateProxy();
    }

    private InterfaceHolder<IInterface> getOrCreateProxy() {
        if (proxy != null) {
            return proxy;
        }
        synchronized (this) {
            if (proxy != null) {
                return proxy;
            }
            IInterface originIAmService = getOriginal();
            // A null original leaves proxy null, so a later call retries, and registerService
            // refuses to register in the meantime.
            if (originIAmService == null) {
                proxy = null;
            } else {
                proxy = new ActivityManagerProxy(originIAmService);
            }
            return proxy;
        }
    }

    @Override
    protected final boolean registerService(@Nullable IInterface service, @Nullable IBinder proxyBinder) {
        if (proxy == null) {
            return false;
        }
        // On levels that have the IActivityManagerSingleton, the instance held inside that
        // Singleton is replaced.
        if (ApiLevels.hasActivityManagerSingleton()) {
            SingletonCompat2.Util.set(
                    ActivityManagerCAG.O26.IActivityManagerSingleton().get(),
                    proxy.getProxy());
        } else {
            // Older levels use gDefault. Its declared type decides whether it holds the interface
            // directly or a Singleton wrapping it. Any other type is left untouched.
            NakedStaticObject<Object> nsoGDefault = ActivityManagerNativeCAG._N25.gDefault();
            if (nsoGDefault.type() == IActivityManagerCAG.G.ORG_CLASS()) {
                nsoGDefault.set(proxy.getProxy());
            } else if (nsoGDefault.type() == SingletonCAG.G.ORG_CLASS()) {
                SingletonCompat2.Util.set(nsoGDefault.get(), proxy.getProxy());
            }
        }
        // Base registration runs only after the static reference has been swapped.
        return super.registerService(service, proxyBinder);
    }

    @Override
    public final boolean isEnabled() {
        try {
            IInterface currentAms = ActivityManagerNativeCompat2.Util.getIActivityManager();
            // True when a proxy exists but the cached interface is no longer that proxy, meaning
            // something has replaced it since registration.
            boolean envBad = proxy != null
                    && ActivityManagerNativeCompat2.Util.getIActivityManager() != proxy.getProxy();

            Logger.v(TAG, "isEnvBad: %s, orig=%s, current=%s, proxy=%s", envBad,
                    original, currentAms, proxy.getProxy());

            // Any throwable raised while checking or logging makes the method return false.
            return envBad;
        } catch (Throwable ignored) {
        }
        return false;
    }
}
