/*
 * Serves as this process's single binder endpoint toward the container's supervisor. The
 * supervisor attaches it with a supervisor binder and a GuestProcessInfo, then schedules guest
 * services, providers, receivers and activity calls on it. Calls arrive on binder threads, and the
 * component callbacks are posted to a main-looper handler so they run on the main thread;
 * acquireProviderClient instead runs on the calling thread under a lock. Each guest component path
 * first calls GuestProcessBootstrap.ensureBound, so the guest's class loader and Application exist
 * before the component class is loaded. Created services stay in mServices by token from create to
 * stop, and outgoing calls reach the supervisor through getService.
 */
package com.seltatra.gaia.client;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.widget.Toast;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.client.proxy.HostActivityStarter;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.naked.compat.android.app.ActivityThreadCompat2;
import com.seltatra.gaia.naked.compat.android.app.ServiceCompat2;
import com.seltatra.gaia.naked.compat.android.content.ContentProviderCompat2;
import com.seltatra.gaia.remote.GuestProcessInfo;
import com.seltatra.gaia.remote.PendingResultData;
import com.seltatra.gaia.server.GProcessSupervisorProvider;
import com.seltatra.gaia.server.ProcessSupervisor;
import com.seltatra.gaia.server.ipc.ActivityManagerStub;
import com.seltatra.gaia.server.ipc.IGuestActivityManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * This process's client: the binder the supervisor attaches (GuestProcessClient) and the one it
 * schedules guest components on (IGuestClient), plus the way back to the supervisor's services.
 */
public final class GProcessClient extends IGuestClient.Stub {

    private static final String LOG_TAG = TagUtils.getTag(GProcessClient.class);

    /**
     * Eager singleton created when the class loads, so getInstance always returns the same object
     * for every caller in the process.
     */
    private static final GProcessClient INSTANCE = new GProcessClient();

    /** What happened to a guest process; the supervisor sends its ordinal under "action". */
    public enum ProcessAction {
        /**
         * dead has ordinal 0 and shown ordinal 1; these are the values dispatchEvent may find
         * under the "action" key of its Bundle.
         */
        dead,
        shown
    }

    /** Told when the supervisor's services become reachable or are lost. */
    public interface ServiceListener {
        /**
         * Called from onServicesReady on the binder thread that delivered that call, not on the
         * main thread.
         */
        void onConnected();

        /**
         * Called from the supervisor's death recipient on the thread that delivers the death
         * notice, after the cached supervisor has been cleared.
         */
        void onDisconnected();
    }

    /**
     * Copy-on-write, so the listener loops in onServicesReady and binderDied can run on binder
     * threads while another thread adds a listener, without a ConcurrentModificationException.
     */
    private final List<ServiceListener> mServiceListeners = new CopyOnWriteArrayList<>();
    /**
     * Guest Activity, Service and BroadcastReceiver callbacks are posted here so they run on the
     * main thread. Posts run in arrival order, so a create posted before a start or bind for the
     * same token runs first.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * One instance for the process lifetime, handed to the supervisor by getServiceBinder as a
     * binder separate from this object.
     */
    private final GuestStub mGuestStub = new GuestStub();
    /**
     * Live guest services keyed by the supervisor's token. Every access synchronizes on the map
     * itself.
     */
    private final Map<IBinder, Service> mServices = new HashMap<>();
    /**
     * Provider transport binders keyed by authority; acquireProviderClient is the only reader and
     * writer and holds this map's monitor throughout.
     */
    private final Map<String, IBinder> mProviders = new HashMap<>();

    /**
     * Volatile because getSupervisor reads it without a lock, while setSupervisor and the death
     * recipient write it under the instance lock.
     */
    private volatile ProcessSupervisor mSupervisor;
    /**
     * Written from binder threads by attachProcess and GuestStub.onProcessAttached. It is volatile
     * so the main thread and GuestProcessBootstrap see the latest value.
     */
    private volatile GuestProcessInfo mProcessInfo;

    private GProcessClient() {
        super();
    }

    public static GProcessClient getInstance() {
        return INSTANCE;
    }

    /** The guest process this process has become, or null before the supervisor said so. */
    public GuestProcessInfo getProcessInfo() {
        return mProcessInfo;
    }

    public void addServiceListener(ServiceListener listener) {
        mServiceListeners.add(listener);
    }

    /** The binder of a supervisor service by name, or null when the supervisor or service is missing. */
    public IBinder getService(String name) {
        ProcessSupervisor supervisor = getSupervisor();
        if (supervisor == null) {
            Logger.warn(LOG_TAG, "getService(%s): no supervisor", name);
            return null;
        }
        // A RemoteException during the lookup yields null, so callers need only a null check.
        try {
            return supervisor.getService(name);
        } catch (RemoteException e) {
            Logger.warn(LOG_TAG, "getService(%s) failed: %s", name, e.getMessage());
            return null;
        }
    }

    /** The container's activity manager, through the supervisor's "activity" service, or null. */
    public IGuestActivityManager getActivityManager() {
        return ActivityManagerStub.asInterface(getService(Context.ACTIVITY_SERVICE));
    }

    private ProcessSupervisor getSupervisor() {
        ProcessSupervisor supervisor = mSupervisor;
        // The cached proxy is reused only while its binder is alive. A dead one falls through to a
        // fresh lookup even when the death notice has not yet cleared the field.
        if (supervisor != null && supervisor.asBinder().isBinderAlive()) {
            return supervisor;
        }
        // When the provider also yields null, the field is returned unchanged.
        supervisor = GProcessSupervisorProvider.getSupervisorBinder();
        if (supervisor != null) {
            setSupervisor(supervisor.asBinder());
        }
        return mSupervisor;
    }

    /**
     * Synchronized so the identity check, field write and death link happen as one step. A
     * repeated attach with the binder already held returns before linking, so one supervisor does
     * not collect several death recipients.
     */
    private synchronized void setSupervisor(IBinder binder) {
        if (mSupervisor != null && mSupervisor.asBinder() == binder) {
            return;
        }
        mSupervisor = ProcessSupervisor.Stub.asInterface(binder);
        try {
            // When the supervisor dies, this recipient clears the field only if it still holds
            // this same binder, so a newer supervisor set in the meantime is kept. It then tells
            // every listener onDisconnected.
            binder.linkToDeath(new IBinder.DeathRecipient() {
                @Override
                public void binderDied() {
                    binder.unlinkToDeath(this, 0);
                    synchronized (GProcessClient.this) {
                        if (mSupervisor != null && mSupervisor.asBinder() == binder) {
                            mSupervisor = null;
                        }
                    }
                    // Listeners are told after the lock is released.
                    for (ServiceListener listener : mServiceListeners) {
                        listener.onDisconnected();
                    }
                }
            }, 0);
        } catch (RemoteException e) {
            // linkToDeath throws when the binder is already dead. The proxy stays set, and the
            // isBinderAlive check in getSupervisor replaces it on the next call.
            Logger.warn(LOG_TAG, "supervisor already dead: %s", e.getMessage());
        }
    }

    // ---------------- GuestProcessClient ----------------

    @Override
    public void attachProcess(IBinder supervisorBinder, GuestProcessInfo info) {
        // A null info or null binder leaves the current value in place, so the supervisor can
        // update either one alone.
        Logger.i(LOG_TAG, "attachProcess %s as %s", getProcessName(), info);
        if (info != null) {
            mProcessInfo = info;
        }
        if (supervisorBinder != null) {
            setSupervisor(supervisorBinder);
        }
    }

    @Override
    public String getProcessName() {
        return ClientContext.get().getProcessName();
    }

    /** The activity thread's application thread, which the supervisor wraps as IApplicationThread. */
    @Override
    public IBinder getClientBinder() {
        return ActivityThreadCompat2.Util.getApplicationThread(ClientContext.get().getActivityThread());
    }

    @Override
    public IBinder getServiceBinder() {
        // Returns the GuestStub, on which the supervisor calls onProcessAttached and bindGuestApp,
        // not this object.
        return mGuestStub;
    }

    @Override
    public int getProcessId() {
        return Process.myPid();
    }

    /** The process name; ClientContext.parseVpid reads a stub process's vpid from it. */
    @Override
    public String getProcessTag() {
        return ClientContext.get().getProcessName();
    }

    @Override
    public void releaseProcess() {
        Logger.i(LOG_TAG, "releaseProcess %s", getProcessName());
        // Kills its own process at once. Guest teardown such as Service.onDestroy is not run
        // first.
        Process.killProcess(Process.myPid());
    }

    /** A process message from the supervisor: the text, if any, is shown to the user. */
    @Override
    public void dispatchEvent(final String eventId, Bundle params) {
        // A missing Bundle or key gives -1, which matches no ProcessAction ordinal; the action is
        // only logged.
        int action = params == null ? -1 : params.getInt("action", -1);
        Logger.i(LOG_TAG, "dispatchEvent %s action=%s params=%s", eventId, action, params);
        // Only the event id is displayed, and a null id shows nothing.
        if (eventId == null) {
            return;
        }
        // A Toast needs a looper thread, so it is posted to the main handler rather than shown on
        // the binder thread.
        mMainHandler.post(() -> Toast.makeText(ClientContext.get().getContext(), eventId, Toast.LENGTH_SHORT).show());
    }

    // ---------------- IGuestClient ----------------

    @Override
    public void onServicesReady() {
        // Each registered listener is told onConnected here, on the calling binder thread.
        Logger.i(LOG_TAG, "onServicesReady in %s", getProcessName());
        for (ServiceListener listener : mServiceListeners) {
            listener.onConnected();
        }
    }

    @Override
    public void deliverIntent(Intent intent) {
        // Starts the intent through the host context directly on the calling thread, unlike the
        // posted schedule calls.
        ClientContext.get().getContext().startService(intent);
    }

    /** Started from this process, so the platform accepts resultTo as one of its activities. */
    @Override
    public int startActivity(Intent intent, IBinder resultTo, String resultWho, int requestCode, Bundle options) {
        return HostActivityStarter.startActivity(ClientContext.get().getContext().getPackageName(), intent,
                resultTo, resultWho, requestCode, options);
    }

    @Override
    public int startActivities(Intent[] intents, String[] resolvedTypes, IBinder resultTo, Bundle options) {
        return HostActivityStarter.startActivities(ClientContext.get().getContext().getPackageName(), intents,
                resolvedTypes, resultTo, options);
    }

    private static Activity findActivity(IBinder token) {
        // Looks the token up in the ActivityThread's activity records. The result is null when
        // this process holds no activity for it.
        return ActivityThreadCompat2.Util.getActivity(ClientContext.get().getActivityThread(), token);
    }

    @Override
    public void finishActivity(final IBinder token) {
        // Posted because Activity.finish belongs on the main thread. The lookup happens there too,
        // so an activity gone between the call and the post is only logged.
        mMainHandler.post(() -> {
            Activity activity = findActivity(token);
            if (activity != null) {
                activity.finish();
            } else {
                Logger.warn(LOG_TAG, "finishActivity: no activity for %s", token);
            }
        });
    }

    @Override
    public void performNewIntent(final String creatorPkg, final IBinder token, final Intent intent) {
        mMainHandler.post(() -> {
            Activity activity = findActivity(token);
            if (activity == null) {
                Logger.warn(LOG_TAG, "performNewIntent from %s: no activity for %s", creatorPkg, token);
                return;
            }
            // Extras are unparcelled with the activity's class loader so guest Parcelable classes
            // in the intent can be resolved.
            intent.setExtrasClassLoader(activity.getClassLoader());
            new Instrumentation().callActivityOnNewIntent(activity, intent);
        });
    }

    @Override
    public void scheduleCreateService(final IBinder token, final ServiceInfo info) {
        // Order matters. Binding comes first so the guest class loader can load info.name, and
        // attach precedes onCreate. The service enters mServices only after onCreate returns, so a
        // throwing onCreate leaves no entry, and later calls for that token are logged and
        // dropped.
        mMainHandler.post(() -> {
            try {
                GuestProcessBootstrap bootstrap = GuestProcessBootstrap.getInstance();
                bootstrap.ensureBound(info.packageName, info.processName);
                // newInstance needs a public no-arg constructor. Any failure, including a class
                // that is not a Service, is caught below.
                Service service = (Service) bootstrap.getClassLoader().loadClass(info.name).newInstance();
                Application application = bootstrap.getApplication();
                ServiceCompat2.Util.attach(service, application, ClientContext.get().getActivityThread(),
                        info.name, token, application);
                service.onCreate();
                synchronized (mServices) {
                    mServices.put(token, service);
                }
            } catch (Throwable e) {
                // Throwable is caught so a guest failure cannot escape into the main looper. It is
                // only logged, and the supervisor is not told.
                Logger.e(LOG_TAG, e);
            }
        });
    }

    private Service findService(IBinder token) {
        synchronized (mServices) {
            return mServices.get(token);
        }
    }

    @Override
    public void scheduleServiceArgs(final IBinder token, ServiceInfo info, final int startId, final int flags,
                                    final Intent intent) {
        mMainHandler.post(() -> {
            // Finds the service only when its create call was received earlier for the same token.
            Service service = findService(token);
            if (service == null) {
                Logger.warn(LOG_TAG, "scheduleServiceArgs: no service for %s", token);
                return;
            }
            // The intent may be null; it reaches onStartCommand as null.
            if (intent != null) {
                intent.setExtrasClassLoader(service.getClassLoader());
            }
            // The platform order is intent, flags, startId, which differs from the order of this
            // method's parameters.
            service.onStartCommand(intent, flags, startId);
        });
    }

    @Override
    public void scheduleBindService(final IBinder token, final Intent intent, final boolean rebind) {
        mMainHandler.post(() -> {
            Service service = findService(token);
            if (service == null) {
                Logger.warn(LOG_TAG, "scheduleBindService: no service for %s", token);
                return;
            }
            // The intent is used without a null check, so callers must send a non-null one.
            intent.setExtrasClassLoader(service.getClassLoader());
            // A rebind only calls onRebind and publishes nothing.
            if (rebind) {
                service.onRebind(intent);
            } else {
                // The binder returned by onBind, null included, goes to publishService together
                // with the token and intent.
                IBinder binder = service.onBind(intent);
                IGuestActivityManager am = getActivityManager();
                if (am == null) {
                    Logger.warn(LOG_TAG, "publishService: no activity manager");
                    return;
                }
                try {
                    am.publishService(token, intent, binder);
                } catch (RemoteException e) {
                    Logger.warn(LOG_TAG, "publishService failed: %s", e.getMessage());
                }
            }
        });
    }

    @Override
    public void scheduleUnbindService(final IBinder token, final Intent intent) {
        mMainHandler.post(() -> {
            Service service = findService(token);
            if (service == null) {
                Logger.warn(LOG_TAG, "scheduleUnbindService: no service for %s", token);
                return;
            }
            intent.setExtrasClassLoader(service.getClassLoader());
            // The value returned by onUnbind is forwarded unchanged as the doRebind argument of
            // unbindFinished.
            boolean doRebind = service.onUnbind(intent);
            IGuestActivityManager am = getActivityManager();
            if (am == null) {
                Logger.warn(LOG_TAG, "unbindFinished: no activity manager");
                return;
            }
            try {
                am.unbindFinished(token, intent, doRebind);
            } catch (RemoteException e) {
                Logger.warn(LOG_TAG, "unbindFinished failed: %s", e.getMessage());
            }
        });
    }

    @Override
    public void scheduleStopService(final IBinder token) {
        mMainHandler.post(() -> {
            Service service;
            // The service is removed before onDestroy, so start or bind calls still queued behind
            // the stop find nothing and are logged.
            synchronized (mServices) {
                service = mServices.remove(token);
            }
            if (service != null) {
                // An unknown token, for example one whose creation failed, is ignored without a
                // log.
                service.onDestroy();
            }
        });
    }

    /** Creates the guest provider once per authority and returns its transport binder. */
    @Override
    public IBinder acquireProviderClient(ProviderInfo info) {
        // Runs on the calling binder thread because the caller waits for the binder in the reply.
        // The lock means concurrent requests for one authority create a single provider.
        synchronized (mProviders) {
            // A hit returns the earlier binder. A failed creation stores nothing, so the next
            // request tries again.
            IBinder binder = mProviders.get(info.authority);
            if (binder != null) {
                return binder;
            }
            try {
                GuestProcessBootstrap bootstrap = GuestProcessBootstrap.getInstance();
                bootstrap.ensureBound(info.packageName, info.processName);
                ContentProvider provider = (ContentProvider) bootstrap.getClassLoader().loadClass(info.name)
                        .newInstance();
                // attachInfo sets the provider's context and info and runs its onCreate, here on
                // the binder thread.
                provider.attachInfo(bootstrap.getApplication(), info);
                // Only this transport binder leaves the process; the ContentProvider object stays
                // local.
                binder = ContentProviderCompat2.Util.getIContentProviderBinder(provider);
                mProviders.put(info.authority, binder);
                return binder;
            } catch (Throwable e) {
                Logger.e(LOG_TAG, e);
                return null;
            }
        }
    }

    /** Runs a manifest receiver of the guest app, then finishes the broadcast it came from. */
    @Override
    public void scheduleStaticReceiver(final String processName, final ComponentName component, final Intent intent,
                                       final PendingResultData pendingResult) {
        mMainHandler.post(() -> {
            try {
                GuestProcessBootstrap bootstrap = GuestProcessBootstrap.getInstance();
                // Binds using the process name given in the call.
                bootstrap.ensureBound(component.getPackageName(), processName);
                ClassLoader classLoader = bootstrap.getClassLoader();
                BroadcastReceiver receiver = (BroadcastReceiver) classLoader.loadClass(component.getClassName())
                        .newInstance();
                // Extras are unparcelled with the guest's loader so guest Parcelables in the
                // intent resolve.
                intent.setExtrasClassLoader(classLoader);
                receiver.onReceive(bootstrap.getApplication(), intent);
            } catch (Throwable e) {
                Logger.e(LOG_TAG, e);
            } finally {
                // finally sends finish on every path, including a failed class load or a throwing
                // onReceive.
                if (pendingResult != null) {
                    pendingResult.finish();
                }
            }
        });
    }

    /**
     * The guest-side binder of this process (getServiceBinder()): told which guest process it runs,
     * it binds that guest's application on the main thread.
     */
    private final class GuestStub extends ProcessClientStub.Stub {
        @Override
        public void onProcessAttached(final GuestProcessInfo info) {
            Logger.i(LOG_TAG, "onProcessAttached %s", info);
            // Stored at once on the binder thread so getProcessInfo and the user lookup in
            // ensureBound see it; the bind itself waits for the main thread.
            mProcessInfo = info;
            mMainHandler.post(() -> bind(info));
        }

        /** Waits for the bind on the main thread, or binds at once when called there. */
        @Override
        public void bindGuestApp() {
            GuestProcessInfo info = mProcessInfo;
            // On the main thread, posting and then waiting would deadlock, because the posted task
            // could run only after this method returned. The bind therefore runs directly.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                bind(info);
                return;
            }
            // From another thread the caller blocks until the posted bind has run. bind catches
            // its own errors, so countDown is always reached.
            CountDownLatch bound = new CountDownLatch(1);
            mMainHandler.post(() -> {
                bind(info);
                bound.countDown();
            });
            try {
                bound.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        private void bind(GuestProcessInfo info) {
            try {
                // ensureBound returns early once a package is bound, so repeated onProcessAttached
                // or bindGuestApp calls cost only that check.
                GuestProcessBootstrap.getInstance().ensureBound(info.packageName, info.processName);
            } catch (Throwable e) {
                Logger.e(LOG_TAG, e);
            }
        }
    }
}
