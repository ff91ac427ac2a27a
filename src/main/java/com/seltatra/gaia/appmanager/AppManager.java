/*
 * Client-side wrapper around a remote app service that is reached through a RemoteServiceHolder
 * keyed "app". Query methods forward to the service proxy and pass any RemoteException to
 * ClientContext.handleRemoteException, whose result is cast to the method's return type. A single
 * shared instance is created when the class loads, and init records the context and the current
 * user id. Each listener is wrapped in an observer stub. That stub is registered with the service
 * and remembered in a map, so unregistering can hand the same stub back.
 */
package com.seltatra.gaia.appmanager;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.client.ClientContext;
import com.seltatra.gaia.client.core.AppEventListener;
import com.seltatra.gaia.client.proxy.RemoteServiceHolder;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.remote.AppProceedInfo;
import com.seltatra.gaia.remote.GInstallProgress;
import com.seltatra.gaia.remote.GuestAppInfo;
import com.seltatra.gaia.server.AppManagerAidl;
import com.seltatra.gaia.server.observer.AppObserver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * APP相关
 */
public class AppManager {

    private static final String logTag = TagUtils.getTag(AppManager.class);
    /**
     * Created eagerly at class load, so getInstance needs no locking; init still has to be called
     * to fill context and userId.
     */
    private static AppManager instance = new AppManager();
    private Context context;
    private String userId;

    private RemoteServiceHolder<AppManagerAidl> service;
    /** The observer stub handed to the service for each registered listener. */
    private final Map<AppEventListener, AppObserver.Stub> observers = new HashMap<>();

    public AppManager() {
        // The holder is generic over the interface type, so this converter supplies the step that
        // turns the raw binder into an AppManagerAidl proxy.
        service = new RemoteServiceHolder<>("app", AppManagerAidl.class, new RemoteServiceHolder.Converter() {
            @Override
            public final IInterface asInterface(IBinder remote) {
                return AppManagerAidl.AppManagerStub.asInterface(remote);
            }
        });
    }

    public static AppManager getInstance() {
        return instance;
    }

    public final void init(Context context) {
        this.context = context;
        // Reads the user id from ClientContext, which must already be set up before init is
        // called.
        this.userId = ClientContext.get().getUserId();
    }

    private AppManagerAidl getService() {
        // Each call asks the holder for the proxy instead of caching it in a field.
        return service.get();
    }

    public final AppProceedInfo getProceedInfo(String packageName) {
        AppProceedInfo info;
        try {
            info = getService().getProceedInfo(packageName);
        } catch (RemoteException e) {
            // The handler's return value is cast here, so it must be null or an AppProceedInfo, or
            // a ClassCastException follows.
            return (AppProceedInfo) ClientContext.handleRemoteException(e);
        }
        return info;
    }

    public final void clearAll() {
        try {
            getService().clearAll();
        } catch (RemoteException e) {
            ClientContext.handleRemoteException(e);
        }
    }

    public final AppProceedInfo queryStartInfo(String packageName) {
        AppProceedInfo info;
        try {
            info = getService().queryStartInfo(packageName, 0);
        } catch (RemoteException e) {
            return (AppProceedInfo) ClientContext.handleRemoteException(e);
        }
        return info;
    }

    public final AppProceedInfo queryFinishInfo(String packageName) {
        AppProceedInfo info;
        try {
            info = getService().queryFinishInfo(packageName, 0);
        } catch (RemoteException e) {
            return (AppProceedInfo) ClientContext.handleRemoteException(e);
        }
        return info;
    }

    public final boolean isLoaded(String packageName) {
        boolean loaded;
        try {
            loaded = getService().isLoaded(packageName);
        } catch (RemoteException e) {
            // The handler's result is cast to Boolean and then unboxed for the primitive return,
            // so a null result throws NullPointerException here.
            return (Boolean) ClientContext.handleRemoteException(e);
        }
        return loaded;
    }

    public final GuestAppInfo getAppInfo(String packageName) {
        GuestAppInfo appInfo;
        try {
            appInfo = getService().getAppInfo(packageName);
        } catch (RemoteException e) {
            return (GuestAppInfo) ClientContext.handleRemoteException(e);
        }
        return appInfo;
    }

    public final int[] getAppUids(String packageName) {
        int[] uids;
        try {
            uids = getService().getVuserIds(packageName);
        } catch (RemoteException e) {
            return (int[]) ClientContext.handleRemoteException(e);
        }
        return uids;
    }

    public final void registerObserver(final AppEventListener observer) throws RemoteException {
        // Each callback catches exceptions thrown by the listener and logs them, so listener
        // failures do not reach the service's calling thread.
        AppObserver.Stub o = new AppObserver.Stub() {
            @Override
            public final void onRegistered(List<GuestAppInfo> preLoads, List<AppProceedInfo> runnings) {
                try {
                    observer.onInitApps(preLoads, runnings, null);
                } catch (Exception e) {
                    Logger.error(logTag, "initApps callback error ", e);
                    // The initial snapshot is delivered a second time with the caught exception,
                    // which tells the listener that the first delivery failed; an exception thrown
                    // by this second call is not caught.
                    observer.onInitApps(preLoads, runnings, e);
                }
            }

            @Override
            public final void onAppProceedStart(AppProceedInfo info) {
                try {
                    observer.onStartProceed(info);
                } catch (Exception e) {
                    Logger.error(logTag, "onStartProceed callback error ", e);
                }
            }

            @Override
            public final void onAppProceedFinish(AppProceedInfo info) {
                try {
                    observer.onFinishProceed(info);
                } catch (Exception e) {
                    Logger.error(logTag, "onFinishProceed callback error ", e);
                }
            }

            @Override
            public final void onAppAdded(GuestAppInfo info) {
                try {
                    observer.onLoadedPkgAdded(info);
                } catch (Exception e) {
                    Logger.error(logTag, "onLoadedPkgAdded callback error ", e);
                }
            }

            @Override
            public final void onAppReplaced(GuestAppInfo info) {
                try {
                    observer.onLoadedPkgReplaced(info);
                } catch (Exception e) {
                    Logger.error(logTag, "onLoadedPkgReplaced callback error ", e);
                }
            }

            @Override
            public final void onAppRemoved(String packageName) {
                try {
                    observer.onLoadedPkgRemoved(packageName);
                } catch (Exception e) {
                    Logger.error(logTag, "onLoadedPkgRemoved callback error ", e);
                }
            }
        };
        try {
            // Registration with the service comes before the map update, so a failed registration
            // is rethrown and leaves the map untouched; a later unregister for that listener then
            // does nothing.
            getService().registerObserver(o);
        } catch (RemoteException e) {
            Logger.error(logTag, "AppManager registerObserver failed", e);
            throw e;
        }
        synchronized (observers) {
            // Registering the same listener again replaces its stored stub, so unregisterObserver
            // hands only the latest stub to the service.
            observers.put(observer, o);
        }
    }

    public final void unregisterObserver(AppEventListener observer) throws RemoteException {
        AppObserver.Stub o;
        synchronized (observers) {
            // The entry is removed under the lock, but the remote call runs outside it; if that
            // call throws, the listener is already gone from the map.
            o = observers.remove(observer);
        }
        // Listeners that were never registered, or whose registration failed, yield null here, and
        // no remote call is made.
        if (o != null) {
            getService().unregisterObserver(o);
        }
    }

    /**
     * 获取安装进度
     *
     * @param packageName 包名
     * @return 安装进度
     */
    public final GInstallProgress getInstallProgress(String packageName) {
        GInstallProgress progress;
        try {
            progress = getService().getInstallProgress(packageName);
        } catch (RemoteException e) {
            // Same pattern as the other queries: the handler's result must be null or a
            // GInstallProgress for the cast to succeed.
            return (GInstallProgress) ClientContext.handleRemoteException(e);
        }
        return progress;
    }

    /**
     * 更新安装进度
     *
     * @param progress 安装进度
     */
    private void updateInstallProgress(GInstallProgress progress) {
        try {
            // Failures are handed to the handler and its return value is ignored, so the caller
            // gets no signal that the update failed.
            getService().updateInstallProgress(progress);
        } catch (RemoteException e) {
            ClientContext.handleRemoteException(e);
        }
    }

    private void removeApp(String packageName) {
        try {
            // Forwards to the service's uninstall; as in updateInstallProgress, any
            // RemoteException goes to the handler and its result is discarded.
            getService().uninstall(packageName);
        } catch (RemoteException e) {
            ClientContext.handleRemoteException(e);
        }
    }
}
