/*
 * Implements every LifecycleCallback method as an empty body except onApplicationAttached, which
 * hands the Application to an optional AppCreateListener. The listener is stored by
 * setAppCreateListener and read only at attach time. It must be set before that call, or the event
 * is lost, because nothing records it for later delivery.
 */
package com.seltatra.gaia.client.hook.lifecycle;

import android.app.Activity;
import android.app.Application;

/**
 * Forwards application creation to an {@link AppCreateListener}
 */
public final class ApplicationLifecycleHook implements LifecycleCallback {

    private StartupCallback startupCallback;

    private AppCreateListener appCreateListener;

    @Override
    public final void onStart() {
    }

    @Override
    public final void onActivityCreated(Activity activity) {
    }

    @Override
    public final void onApplicationAttached(Application application) {
        // With no listener set, the attach event is dropped without error.
        if (appCreateListener != null) {
            appCreateListener.afterApplicationCreate(application);
        }
    }

    @Override
    public final void onStop() {

    }

    @Override
    public final void onActivityStopped(Activity activity) {

    }

    @Override
    public final void onForeground() {

    }

    @Override
    public final void onActivityResumed(Activity activity) {

    }

    @Override
    public final void onBackground() {

    }

    @Override
    public final void onLowMemory() {

    }

    @Override
    public final void onTrimMemory() {

    }

    @Override
    public final void onTerminate() {

    }

    /**
     * Replaces any earlier listener; passing null turns forwarding off.
     */
    public final void setAppCreateListener(AppCreateListener listener) {
        appCreateListener = listener;
    }

    private void setStartupCallback(StartupCallback callback) {
        startupCallback = callback;
    }

    public interface StartupCallback {
        void run();
    }

    public interface AppCreateListener {
        void afterApplicationCreate(Application application);
    }
}
