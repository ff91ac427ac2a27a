package com.seltatra.gaia.server;

import android.os.IBinder;

/**
 * A service the supervisor registers under its name and hands out as a binder.
 */
public abstract class ServiceBinder {
    protected final String name;
    protected final IBinder binder;

    protected ServiceBinder(String name, IBinder binder) {
        this.name = name;
        this.binder = binder;
    }

    public String getName() {
        return name;
    }

    public IBinder getBinder() {
        return binder;
    }

    /** Blocks until the service is initialised. */
    public abstract void ensureInitialized();

    /** Starts initialising the service without waiting for it. */
    public abstract void publish();
}
