package com.seltatra.gaia.client.core;

import com.seltatra.gaia.remote.AppProceedInfo;
import com.seltatra.gaia.remote.GuestAppInfo;

import java.util.List;

/**
 * Client-side listener for guest app events, handed to AppManager.registerObserver.
 */
public interface AppEventListener {
    /**
     * Called once on registration with the recorded apps and the operations still in progress.
     * error is null, or the exception the first call threw when the call is repeated.
     */
    void onInitApps(List<GuestAppInfo> preLoads, List<AppProceedInfo> runnings, Exception error);

    void onStartProceed(AppProceedInfo info);

    void onFinishProceed(AppProceedInfo info);

    void onLoadedPkgAdded(GuestAppInfo info);

    void onLoadedPkgReplaced(GuestAppInfo info);

    void onLoadedPkgRemoved(String packageName);
}
