/*
 * Defines eleven lifecycle notifications: start and stop, foreground and background, memory
 * pressure, termination, application attach and three activity events. NO_OP is a shared
 * implementation with empty bodies, for callers that need a callback but no reaction.
 */
package com.seltatra.gaia.client.hook.lifecycle;

import android.app.Activity;
import android.app.Application;

/**
 * Callback for lifecycle of application
 */
public interface LifecycleCallback {

    /**
     * callback that does nothing
     */
    LifecycleCallback NO_OP = new LifecycleCallback() {

        // The instance holds no fields, so one constant can be shared by any number of callers.
        @Override
        public final void onStart() {

        }

        @Override
        public final void onActivityCreated(Activity activity) {

        }

        @Override
        public final void onApplicationAttached(Application application) {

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

    };

    void onStart();

    /**
     * Of the implementations shown, LifecycleDelegate forwards the created, stopped and resumed
     * activity events, while ApplicationLifecycleHook ignores them.
     */
    void onActivityCreated(Activity activity);

    void onApplicationAttached(Application app);

    void onStop();

    void onActivityStopped(Activity activity);

    void onForeground();

    void onActivityResumed(Activity activity);

    void onBackground();

    void onLowMemory();

    void onTrimMemory();

    void onTerminate();
}
