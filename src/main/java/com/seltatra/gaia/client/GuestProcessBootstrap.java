package com.seltatra.gaia.client;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.RemoteException;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.client.hook.lifecycle.ApplicationLifecycleHook;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.os.GaiaUserHandle;
import com.seltatra.gaia.remote.GuestProcessInfo;
import com.seltatra.gaia.server.ipc.IGuestActivityManager;
import com.seltatra.gaia.server.pm.LibraryRegistry;

import dalvik.system.PathClassLoader;

/**
 * Runs one guest application in this process: its class loader over the installed APK and its
 * Application object, created once, on the first component that needs them.
 */
public final class GuestProcessBootstrap {

    private static final String LOG_TAG = TagUtils.getTag(GuestProcessBootstrap.class);

    private static final GuestProcessBootstrap INSTANCE = new GuestProcessBootstrap();

    private final ApplicationLifecycleHook mLifecycleHook = new ApplicationLifecycleHook();

    private String mPackageName;
    private ClassLoader mClassLoader;
    private Application mApplication;

    private GuestProcessBootstrap() {
    }

    public static GuestProcessBootstrap getInstance() {
        return INSTANCE;
    }

    /**
     * Binds the guest package into this process unless it is bound already. A process runs one
     * guest package; a request for another one is logged and ignored.
     */
    public synchronized void ensureBound(String packageName, String processName) {
        if (mPackageName != null) {
            if (!mPackageName.equals(packageName)) {
                Logger.warn(LOG_TAG, "ensureBound(%s, %s): process already runs %s", packageName, processName,
                        mPackageName);
            }
            return;
        }
        GuestProcessInfo info = GProcessClient.getInstance().getProcessInfo();
        int vuserId = info == null ? 0 : GaiaUserHandle.getVuserId(info.vuid);
        ApplicationInfo appInfo = LibraryRegistry.get().getApplicationInfo(packageName, 0, vuserId);
        if (appInfo == null) {
            throw new IllegalStateException("guest package not installed: " + packageName + " for user " + vuserId);
        }
        // the host's loader is the parent, so the framework and the container's own classes resolve
        ClassLoader classLoader = new PathClassLoader(appInfo.sourceDir, appInfo.nativeLibraryDir,
                GuestProcessBootstrap.class.getClassLoader());
        String appClass = appInfo.className != null ? appInfo.className : Application.class.getName();
        Application application;
        try {
            Instrumentation instrumentation = new Instrumentation();
            application = instrumentation.newApplication(classLoader, appClass, ClientContext.get().getContext());
            mPackageName = packageName;
            mClassLoader = classLoader;
            mApplication = application;
            mLifecycleHook.onApplicationAttached(application);
            instrumentation.callApplicationOnCreate(application);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create application " + appClass + " of " + packageName, e);
        }
        Logger.i(LOG_TAG, "bound %s in process %s", packageName, processName);
        // the guest's activities are attached to this process's own application, not to the guest's
        ((Application) ClientContext.get().getContext()).registerActivityLifecycleCallbacks(new ActivityReporter());
        tellActivityManager(IGuestActivityManager::onGuestAppBound);
    }

    private interface ActivityManagerCall {
        void run(IGuestActivityManager am) throws RemoteException;
    }

    private static void tellActivityManager(ActivityManagerCall call) {
        IGuestActivityManager am = GProcessClient.getInstance().getActivityManager();
        if (am == null) {
            Logger.warn(LOG_TAG, "no activity manager to tell");
            return;
        }
        try {
            call.run(am);
        } catch (RemoteException e) {
            Logger.warn(LOG_TAG, "activity manager call failed: %s", e.getMessage());
        }
    }

    /** Reports the lifecycle of this process's activities to the "activity" service by their tokens. */
    private static final class ActivityReporter implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            tellActivityManager(am -> am.activityResumed(activity.getActivityToken()));
        }

        @Override
        public void onActivityPaused(Activity activity) {
            tellActivityManager(am -> am.activityPaused(activity.getActivityToken()));
            if (activity.isFinishing()) {
                tellActivityManager(am -> am.activityFinishing(activity.getActivityToken()));
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            tellActivityManager(am -> am.activityStopped(activity.getActivityToken(), 0));
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            tellActivityManager(am -> am.activityDestroyed(activity.getActivityToken()));
        }
    }

    /** The bound guest package, or null before ensureBound. */
    public String getPackageName() {
        return mPackageName;
    }

    /** The guest's class loader, or null before ensureBound. */
    public ClassLoader getClassLoader() {
        return mClassLoader;
    }

    /** The guest's Application, or null before ensureBound. */
    public Application getApplication() {
        return mApplication;
    }
}
