/*
 * Adapts LifecycleCallback to an ActivityEventListener by forwarding only the created, stopped and
 * resumed activity events, and leaves every other callback empty. The listener is fixed at
 * construction and never replaced.
 */
package com.seltatra.gaia.client.hook.lifecycle;

import android.app.Activity;
import android.app.Application;

import com.seltatra.commons.ui.ActivityEventListener;

/**
 * Delegates activity callbacks to {@link ActivityEventListener}
 */
public final class LifecycleDelegate implements LifecycleCallback {

    private ActivityEventListener delegate;

    /**
     * The constructor is private, so instances can only be made from inside this class.
     */
    private LifecycleDelegate(ActivityEventListener callback) {
        delegate = callback;
    }

    @Override
    public final void onStart() {

    }

    @Override
    public final void onActivityCreated(Activity activity) {
        // A null listener makes each forwarding method a no-op instead of throwing.
        if (delegate != null) {
            delegate.onActivityCreated(activity);
        }
    }

    @Override
    public final void onApplicationAttached(Application application) {

    }

    @Override
    public final void onStop() {

    }

    @Override
    public final void onActivityStopped(Activity activity) {
        if (delegate != null) {
            delegate.onActivityStopped(activity);
        }
    }

    @Override
    public final void onForeground() {

    }

    @Override
    public final void onActivityResumed(Activity activity) {
        if (delegate != null) {
            delegate.onActivityResumed(activity);
        }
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

}
