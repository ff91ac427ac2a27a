package com.seltatra.gaia.client;

import android.app.Application;

import com.seltatra.gaia.client.core.InvocationStubManager;

/**
 * The host application: every process of the container (host, supervisor, guest stubs) starts with
 * it and installs the hooks of its process kind once.
 */
public class GaiaApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // not in attachBaseContext: ClientContext needs ActivityThread.currentApplication(), which
        // the platform sets only after attachBaseContext returns
        InvocationStubManager manager = InvocationStubManager.getInstance();
        manager.initHooks();
        manager.installAll();
    }
}
