/*
 * Caches one remote service interface, looked up by name through GProcessClient and converted by
 * the supplied Converter, and refreshes it lazily inside get. get and refresh lock the holder, and
 * so does the host-only disconnect listener, so the cached reference only changes under that one
 * lock.
 */
package com.seltatra.gaia.client.proxy;

import android.os.IBinder;
import android.os.IInterface;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.client.ClientContext;
import com.seltatra.gaia.client.GProcessClient;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.server.ServerUtils;

public class RemoteServiceHolder<T extends IInterface> {
    private static final String TAG = TagUtils.getTag(RemoteServiceHolder.class);

    private T remote;

    private String serviceName;

    private Converter<T> converter;
    private Class<T> serviceClass;

    private GProcessClient.ServiceListener listener = null;

    public RemoteServiceHolder(String serviceName,
                               Class<T> serviceClass,
                               Converter<T> converter) {
        this.serviceName = serviceName;
        this.serviceClass = serviceClass;
        this.converter = converter;
        // Outside the host process no listener exists, and the cache is refreshed only when get
        // finds it null or, outside the supervisor, dead.
        if (ClientContext.get().isHostProcess()) {
            listener = new GProcessClient.ServiceListener() {
                @Override
                public final void onDisconnected() {
                    synchronized (RemoteServiceHolder.this) {
                        // Clearing the reference makes the next get look the service up again.
                        remote = null;
                    }
                }

                @Override
                public final void onConnected() {

                }
            };
            GProcessClient.getInstance().addServiceListener(listener);
        }
    }

    public final synchronized T get() {
        if (remote == null) {
            refresh();
        } else if (!ClientContext.get().isSupervisorProcess() && !ServerUtils.isBinderAlive(remote)) {
            refresh();
        }
        return remote;
    }

    private synchronized void refresh() {
        IBinder service = GProcessClient.getInstance().getService(serviceName);
        T newRemote = converter.asInterface(service);
        Logger.logFormat(TAG, "chkUpdService(%s) update mRemote(%s) to: %s", serviceName, remote, newRemote);
        this.remote = newRemote;
    }

    private T fetchBinder() {
        IBinder service = GProcessClient.getInstance().getService(serviceName);
        return converter.asInterface(service);
    }

    public interface Converter<T extends IInterface> {
        T asInterface(IBinder binder);
    }

}
