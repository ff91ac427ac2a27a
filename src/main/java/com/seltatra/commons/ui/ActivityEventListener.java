package com.seltatra.commons.ui;

import android.app.Activity;

/** Receives the activity events a LifecycleDelegate forwards. */
public interface ActivityEventListener {

    void onActivityCreated(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivityResumed(Activity activity);
}
