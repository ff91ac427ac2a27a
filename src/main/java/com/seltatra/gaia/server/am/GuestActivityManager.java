/*
 * Acts as the server-side activity manager for guest apps. It answers process queries from the
 * shared RunningData registry and hands activity launches and lifecycle reports to
 * ActivityLauncher. It runs a service lifecycle of create, start, bind, publish, unbind and stop
 * over ServiceRecord, IntentBindingRecord, ServiceConnectionRecord and ConnectionRecord. It also
 * vets and rewrites guest broadcasts, wraps guest pending intents in host shell intents, and
 * relays launcher badge counts to one listener. Service and broadcast paths serialize on this
 * instance's monitor, while process queries and onGuestAppBound use RunningData's read/write lock.
 * When a guest process dies, onProcessDead drops its connections, resets its services' binding
 * state and marks its activities destroyed.
 */
package com.seltatra.gaia.server.am;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Proxy;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.security.KeyChain;

import com.seltatra.commons.utils.ApiLevels;
import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.client.BadgerChangeListener;
import com.seltatra.gaia.client.ClientContext;
import com.seltatra.gaia.client.IGuestClient;
import com.seltatra.gaia.client.proxy.CrashReporter;
import com.seltatra.gaia.helper.utils.ComponentUtils;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.naked.compat.android.app.PendingIntentCompat2;
import com.seltatra.gaia.os.GaiaUserHandle;
import com.seltatra.gaia.os.ParceledListSliceG;
import com.seltatra.gaia.remote.BadgerInfo;
import com.seltatra.gaia.remote.GaiaTaskInfo;
import com.seltatra.gaia.remote.GuestProcessInfo;
import com.seltatra.gaia.remote.PendingResultData;
import com.seltatra.gaia.remote.RemoteIntent;
import com.seltatra.gaia.server.GProcessSupervisorProvider;
import com.seltatra.gaia.server.GaiaServiceWrapper;
import com.seltatra.gaia.server.ServiceBinder;
import com.seltatra.gaia.server.ipc.ActivityManagerStub;
import com.seltatra.gaia.server.pm.LibraryRegistry;
import com.seltatra.gaia.server.pm.PackageSettingG;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;

/**
 * Manages the guest activities, services, processes, broadcasts and pending intents.
 */
@SuppressWarnings({"deprecation", "unused"})
public class GuestActivityManager extends ActivityManagerStub {

    private static final String TAG = TagUtils.getTag(GuestActivityManager.class);
    // Fixed at true, so every DEBUG-guarded log call in this class runs; turning it off only
    // silences those calls and changes no behaviour.
    private static final boolean DEBUG = true;
    // Created eagerly during class initialization; the private constructor keeps this the only
    // instance, and every Binder call lands on it.
    private static final GuestActivityManager INSTANCE = new GuestActivityManager();

    public static GuestActivityManager getInstance() {
        return INSTANCE;
    }

    // Static fields initialize in textual order, so INSTANCE is already set when this line runs;
    // requireNonNull would throw during class init if the two declarations were swapped. The
    // lambda defers initSubsystems until the wrapper chooses to run it.
    private static final GaiaServiceWrapper serviceWrapper = new GaiaServiceWrapper(
            Context.ACTIVITY_SERVICE, Objects.requireNonNull(INSTANCE), () -> INSTANCE.initSubsystems());

    public static ServiceBinder getServiceWrapper() {
        return serviceWrapper;
    }

    // Publishes this manager's own wrapper; it is a different method from the Binder callback
    // publishService(IBinder, Intent, IBinder) further down, which shares the name but not the
    // signature.
    private static void publishService() {
        serviceWrapper.publish();
    }

    // Runs as the wrapper's init callback, so the auxiliary, guest notification and library
    // registry services are published alongside this one, in that order.
    private void initSubsystems() {
        com.seltatra.gaia.server.AuxiliaryService.getServiceWrapper().publish();
        com.seltatra.gaia.server.notification.GuestNotificationService.getServiceWrapper().publish();
        LibraryRegistry.getServiceBinder().publish();
    }

    // Shared registry of processes, services, connections, tasks and activity records; its lock
    // guards the process lookups made under the read or write lock below.
    private final RunningData mRunningData = RunningData.getInstance();
    // The launcher receives this manager so it can call back into it; all activity start and
    // lifecycle methods below delegate to it.
    private final ActivityLauncher mActivityStarter =  new ActivityLauncher(this);

    // Looked up from the host context while the singleton is constructed, so ClientContext must
    // already hold the host context when this class is first loaded.
    private NotificationManager mNotificationManager = (NotificationManager) ClientContext.get().getHostContext()
            .getSystemService(Context.NOTIFICATION_SERVICE);

    private final PendingIntentManager mPendingIntents = new PendingIntentManager();

    // Keyed by package name; a concurrent map because notifyBadgerChange writes to it without
    // holding the instance monitor.
    private Map<String, BadgerInfo> mBadgerInfos = new ConcurrentHashMap<>();

    // Holds a single listener; each setBadgerListener call replaces the previous one.
    private BadgerChangeListener mBadgerListener = null;

    private GuestActivityManager() {

    }

    // ---------------------------------
    // Lifecycle


    @Override
    public final boolean isProcessAlive(int targetPid) {
        // A pid that RunningData does not know counts as not alive, as does a record whose process
        // has died.
        ProcessRecordG targetApp = mRunningData.getProcessByPid(targetPid);
        return targetApp != null && targetApp.isAlive();
    }

    @Override
    public final int getProcessVpid(int targetPid) {
        // Returns 0 for a pid with no record; unlike the name queries below, it does not check
        // whether the process is still alive.
        ProcessRecordG targetApp = mRunningData.getProcessByPid(targetPid);
        return (targetApp != null) ? targetApp.vpid : 0;
    }

    @Override
    public final String getProcessName(int targetPid) {
        // Null both for unknown pids and for records whose process is no longer alive.
        ProcessRecordG app = mRunningData.getProcessByPid(targetPid);
        if (app != null && app.isAlive()) {
            return app.processName;
        }
        return null;
    }

    @Override
    public final String getProcessPackage(int targetPid) {
        ProcessRecordG app = mRunningData.getProcessByPid(targetPid);
        if (app != null && app.isAlive()) {
            return app.packageName;
        }
        return null;
    }

    @Override
    public final List<String> getProcessPackages(int targetPid) {
        ProcessRecordG app = mRunningData.getProcessByPid(targetPid);
        if (app != null && app.isAlive()) {
            // Returns a copy, so callers cannot change the record's package list through the
            // result.
            return new ArrayList<>(app.packages);
        }
        return Collections.emptyList();
    }

    @Override
    public final GuestProcessInfo getProcessInfo(int targetPid) {
        // Delegates straight to RunningData, with no liveness check here.
        return mRunningData.getGuestProcessInfo(targetPid);
    }

    @Override
    public final int initGuestProcess(final String pkgName, final String processName, final int vuid) {
        Logger.info(TAG, "initGuestProcess pkgName:" + pkgName);
        // The guest uid is reduced to its virtual user id before the supervisor starts the
        // process; -1 tells the caller that no process record was produced.
        ProcessRecordG processRecord = GProcessSupervisorProvider.startProcessLocked(processName, pkgName, GaiaUserHandle.getVuserId(vuid));
        return processRecord != null ? processRecord.pid : -1;
    }

    @Override
    @SuppressWarnings("deprecation")
    public final List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() {
        // Starts from the host's own list of running processes and then filters and rewrites it in
        // place so that only guest processes remain.
        List<ActivityManager.RunningAppProcessInfo> runningProcesses =
                com.seltatra.gaia.helper.compat.bit32bit64.RunningProcessesCompat.getRunningAppProcesses();
        // The read lock is held for the whole pass, so every pid lookup sees the same registry
        // state while records are checked and copied.
        Lock readLock = mRunningData.getLock().readLock();
        readLock.lock();
        try {
            final Iterator<ActivityManager.RunningAppProcessInfo> itr = runningProcesses.iterator();
            while (itr.hasNext()) {
                ActivityManager.RunningAppProcessInfo runningProcess = itr.next();
                ProcessRecordG processRecord = mRunningData.getProcessByPid(runningProcess.pid);

                // Host processes that are not guest processes, or whose guest record is dead, are
                // removed from the result.
                if (processRecord == null || !processRecord.isAlive()) {
                    if (DEBUG) {
                        Logger.debug(TAG, "processName=%s(%d) removed",
                                runningProcess.processName, runningProcess.pid);
                    }
                    itr.remove();
                } else {
                    final String processName = processRecord.processName;
                    final List<String> guestPackages = new ArrayList<>(processRecord.packages);

                    if (DEBUG) {
                        Logger.debug(TAG, "processName changed from '%s' to '%s'",
                                runningProcess.processName, processName);
                    }

                    // Each surviving entry is relabelled with the guest process name and guest
                    // package list in place of the host values; for example, a host entry for a
                    // stub process becomes the guest app's process name with its packages.
                    runningProcess.processName = processName;
                    runningProcess.pkgList = guestPackages.toArray(new String[guestPackages.size()]);
                }
            }
        } finally {
            readLock.unlock();
        }
        return runningProcesses;
    }

    @Override
    public final void forceStopPackage(String pkgName, int vuid) {
        // Same action as killPackageProcesses: every guest process of the package in that virtual
        // user is killed.
        GProcessSupervisorProvider.killGuestAppsByPkg(pkgName, GaiaUserHandle.getVuserId(vuid));
    }

    @Override
    public final void killPackageProcesses(String pkgName, int vuid) {
        GProcessSupervisorProvider.killGuestAppsByPkg(pkgName, GaiaUserHandle.getVuserId(vuid));
    }

    // ----------------------------------------------
    // Launcher

    @Override
    public final void sendServiceIntent(IBinder appIBinder, Intent intent) throws RemoteException {
        // Unknown app binders and records without a client are ignored silently, so the intent is
        // simply dropped.
        ProcessRecordG app = mRunningData.getProcessByBinder(appIBinder);
        if (app == null) {


            return;
        }

        IGuestClient client = app.getClient();
        if (client == null) {


            return;
        }

        client.deliverIntent(intent);
    }

    @Override
    public final int startActivity(Intent targetIntent, IBinder clientIBinder, IBinder resultTo,
                                   Bundle bundle, int vuserId) {
        // All activity-start entry points below take the virtual user id and forward to the
        // launcher, whose return code is passed back unchanged.
        return mActivityStarter.forwardStartActivity(vuserId, targetIntent, clientIBinder, resultTo, bundle);
    }

    @Override
    public final int resolveActivityIntent(Intent intent, int vuserId) {
        return mActivityStarter.launchGuest(intent, vuserId);
    }

    @Override
    public final int startActivityWithResult(Intent targetIntent, IBinder resultTo,
                                             String resultWho, int requestCode, Bundle options, int vuserId) {
        return mActivityStarter.startActivity(vuserId, targetIntent, resultTo, resultWho, requestCode, options);
    }

    @Override
    public final int startActivities(Intent[] intents, String[] resolvedTypes,
                                     IBinder clientToken, Bundle opts, int vuserId) {
        return mActivityStarter.startActivities(vuserId, intents, resolvedTypes, clientToken, opts);
    }

    @Override
    public final void recordActivityIntent(String uuid, IBinder token,
                                           int taskId, Intent intent) {
        mActivityStarter.onActivityCreating(uuid, token, taskId, intent);
    }

    @Override
    public final void activityPaused(IBinder token) {
        // A pause report is forwarded to the launcher's onActivityCreated hook.
        mActivityStarter.onActivityCreated(token);
    }

    @Override
    public final void activityResumed(IBinder token) {
        mActivityStarter.onActivityResumed(token);
    }

    @Override
    public final void activityStopped(IBinder token, int id) {
        // The id argument is not passed on; only the token identifies the activity.
        mActivityStarter.onActivityStopped(token);
    }

    @Override
    public final void activityDestroyed(IBinder token) {
        // When the launcher returns the destroyed record, any service bindings made from that
        // activity are torn down so they do not outlive it.
        ActivityRecordG destroyed = mActivityStarter.onActivityDestroyed(token);
        if (destroyed != null) {
            removeActivityConnections(destroyed);
        }
    }

    @Override
    public final void activityFinishing(IBinder token) {
        mActivityStarter.onActivityFinishing(token);
    }

    @Override
    public final boolean hasActivityRecord(IBinder token) {
        // True only if RunningData still holds an activity record for this token.
        return mRunningData.findActivityRecord(token) != null;
    }

    @Override
    public final GaiaTaskInfo getTaskInfo(int taskId) {
        return mRunningData.getTaskInfo(taskId);
    }

    @Override
    public final int getActivityTaskId(IBinder token) {
        return mActivityStarter.getTaskIdForActivity(token);
    }

    @Override
    public final String getActivityPackageName(IBinder token) {
        return mActivityStarter.getPackageForActivity(token);
    }

    @Override
    public final ComponentName getActivityComponent(IBinder token) {
        return mActivityStarter.getComponentForActivity(token);
    }

    @Override
    public final String getActivityProcessName(IBinder token) {
        return mActivityStarter.getProcessName(token);
    }

    @Override
    public final ComponentName getCallingActivity(IBinder token) {
        return mActivityStarter.getCallingActivity(token);
    }

    // ---------------------------------
    // Service

    @Override
    public final boolean isServiceToken(IBinder serviceToken) {
        // ServiceRecord objects themselves are the tokens handed to guest processes, so a type
        // check is enough to recognise one.
        return serviceToken instanceof ServiceRecord;
    }

    // Returns null for any token that is not a ServiceRecord; the service callbacks below use this
    // to ignore unknown tokens.
    private static ServiceRecord asServiceRecord(IBinder obj) {
        return obj instanceof ServiceRecord ? (ServiceRecord) obj : null;
    }

    @Override
    public final Intent createServiceShellIntent(Intent guestIntent, int vuserId) {

        // createNew is true, so asking for a shell intent can allocate a stub vpid and register a
        // new record for a service that is not running yet.
        ServiceRecord serviceRecord = resolveServiceRecord(guestIntent, vuserId,
                "retrieveServiceShellIntent", true);
        if (serviceRecord == null) {
            return null;
        }

        final String guestIntentType = guestIntent.getType();
        final ServiceInfo serviceInfo = serviceRecord.serviceInfo;

        final int vpid = serviceRecord.vpid;
        Intent resultIntent = new Intent();
        // The shell intent targets the stub service class in the stub package picked by vpid, so
        // the host launches the stub that will host this guest service.
        resultIntent.setClassName(TagUtils.getStubPackageName(vpid), TagUtils.getStubServiceClassName(vpid));

        // The type field carries the flattened guest component; for a service com.a.Svc in package
        // com.a, flattenToString gives "com.a/com.a.Svc".
        resultIntent.setType(ComponentUtils.toComponentName(serviceInfo).flattenToString());


        // The guest intent, its resolved type, the ServiceInfo and the vpid travel as extras so
        // the stub can rebuild the real service request.
        resultIntent.putExtra("GaiaKey@_guest_intent_", guestIntent);
        resultIntent.putExtra("GaiaKey@_guest_resolved_type_", guestIntentType);
        resultIntent.putExtra("GaiaKey@_guest_component_info_", serviceInfo);
        resultIntent.putExtra("GaiaKey@_vpid_", vpid);


        // The ServiceRecord is passed as a Binder inside a Bundle, so the stub side receives the
        // same token that the service callbacks later send back.
        Bundle bundle = new Bundle();
        com.seltatra.gaia.helper.compat.BundleCompat.putBinder(bundle, "GaiaKey@_guest_component_token_", serviceRecord);
        resultIntent.putExtras(bundle);

        return resultIntent;
    }

    // track is used only as a log prefix. Resolves the ServiceInfo, then reuses the registered
    // record for it; only when none exists and createNew is set does it allocate a free stub vpid
    // and register a new record. Null means the intent did not resolve, no vpid was free, or (with
    // createNew false) nothing is running.
    private ServiceRecord resolveServiceRecord(Intent guestIntent, int vuserId,
                                               String track, boolean createNew) {
        ServiceRecord serviceRecord = null;
        ServiceInfo serviceInfo = queryServiceInfo(guestIntent, vuserId);
        if (serviceInfo == null) {
            Logger.info(TAG, "%s serviceInfo not resolved for intent: %s", track, guestIntent);
            return null;
        }

        serviceRecord = mRunningData.getServiceRecord(serviceInfo);
        if (serviceRecord != null) {
            Logger.verbose(TAG, "%s resolved service record: %s", track, serviceRecord);
        } else if (createNew) {
            int vpid = GProcessSupervisorProvider.findFreeStubVpid(serviceInfo, vuserId);
            if (vpid < 0) {
                Logger.info(TAG, "%s vpid fetch failed: %s", track, guestIntent);
                return null;
            }

            serviceRecord = new ServiceRecord(serviceInfo, vpid);
            mRunningData.addServiceRecord(serviceRecord);

            Logger.verbose(TAG, "%s create new record: %s", track, serviceRecord);
        }

        return serviceRecord;
    }


    /**
     * 启动 Service
     *
     * @return 返回 ComponentName
     */
    private static ComponentName bringUpService(
            ServiceRecord serviceRecord, Intent serviceIntent, int vuserId, boolean callStart) {
        // The hosting process is started or reused first; without a process record nothing can be
        // scheduled, so null is returned.
        ProcessRecordG processRecord =
                GProcessSupervisorProvider.startProcess(serviceRecord.serviceInfo, vuserId);
        if (processRecord == null) {
            Logger.error(TAG, "bringUpServiceLocked unable to ensure process for record: %s",
                    serviceRecord);
            return null;
        }

        // Creation is scheduled only when the record has no process or was never created; a
        // createTime of 0 after resetServiceRecord or process death forces a fresh create.
        if (serviceRecord.app == null || serviceRecord.createTime <= 0) {
            boolean attached = serviceRecord.attachProcess(processRecord);
            if (!attached) {
                Logger.error(TAG, "bringUpServiceLocked attach process failed: %s", serviceRecord);
                return null;
            }

            if (DEBUG) {
                Logger.debug(TAG, "bringUpServiceLocked scheduleCreateService for record: %s", serviceRecord);
            }

            try {
                serviceRecord.app.getClient().scheduleCreateService(serviceRecord, serviceRecord.serviceInfo);
                // createTime is set only after scheduleCreateService succeeds;
                // requestServiceBinding and bindGuestService treat createTime > 0 as "created".
                serviceRecord.createTime = SystemClock.elapsedRealtime();
            } catch (Exception e) {
                Logger.errorTrace(TAG, "bringUpServiceLocked scheduleCreateService failed: " + e.getMessage(), e);
                return null;
            }
        }

        // ORed in, so a bind-driven bring-up (callStart false) never clears an earlier start
        // request.
        serviceRecord.startRequested |= callStart;
        serviceRecord.lastActivity = SystemClock.uptimeMillis();

        // Now that the service exists, bindings recorded before creation are asked for.
        requestServiceBindings(serviceRecord);

        if (callStart) {

            // Each start gets the next start id; stopGuestServiceToken later compares against the
            // last one issued to decide whether a stopSelf may stop the service.
            ServiceRecord.StartItem startArgs =
                    new ServiceRecord.StartItem(serviceRecord.makeNextStartId(), serviceRecord, serviceIntent, vuserId);

            Logger.verbose(TAG, "bringUpServiceLocked scheduleServiceArgs: %s", startArgs);

            try {
                serviceRecord.app.getClient().scheduleServiceArgs(serviceRecord, serviceRecord.serviceInfo,
                        startArgs.id, 0, startArgs.intent);
            } catch (Exception e) {
                Logger.errorTrace(TAG, "bringUpServiceLocked scheduleServiceArgs failed: " + e.getMessage(), e);
                return null;
            }
        }

        return ComponentUtils.toComponentName(serviceRecord.serviceInfo);
    }

    /**
     * 停止 Service
     */
    private boolean bringDownService(ServiceRecord serviceRecord) {
        // The service stays up while a start is requested or while any connection bound with
        // BIND_AUTO_CREATE remains; in that case false is returned and nothing changes.
        boolean stillNeeded = false;
        if (!serviceRecord.startRequested) {

            for (int connIndex = serviceRecord.connections.size() - 1; connIndex >= 0 && !stillNeeded; connIndex--) {
                ArrayList<ConnectionRecord> c = serviceRecord.connections.valueAt(connIndex);
                for (int i = 0; i < c.size(); i++) {

                    if ((c.get(i).flags & Context.BIND_AUTO_CREATE) != 0) {
                        stillNeeded = true;
                        break;
                    }
                }
            }

        } else {
            stillNeeded = true;
        }

        if (stillNeeded) {
            return false;
        }

        if (DEBUG) {
            Logger.verbose(TAG, "bringDownServiceLocked real stop for serviceRecord: %s", serviceRecord);
        }

        ComponentName serviceName = ComponentUtils.toComponentName(serviceRecord.serviceInfo);

        // Every client connection is told the service is gone (dead = true) and flagged
        // serviceDead, so a later removeConnection skips its own unbind and stop for it.
        for (int connIndex = serviceRecord.connections.size() - 1; connIndex >= 0; connIndex--) {
            ArrayList<ConnectionRecord> c = serviceRecord.connections.valueAt(connIndex);
            for (int i = 0; i < c.size(); i++) {
                ConnectionRecord cr = c.get(i);

                cr.serviceDead = true;

                Logger.verbose(TAG, "disconnect conn(%s) for compName(%s)", cr.conn, serviceName);

                dispatchServiceConnection(cr.conn, serviceName, null, true);
            }
        }


        // Unbind and stop are sent only when the service was actually created in a process that
        // still has a client binder; otherwise only the bindings are cleared below.
        if (serviceRecord.app != null && serviceRecord.app.getClientBinder() != null &&
                serviceRecord.createTime > 0) {

            for (int i = serviceRecord.bindings.size() - 1; i >= 0; i--) {
                IntentBindingRecord ibr = serviceRecord.bindings.valueAt(i);
                if (ibr.hasBound) {

                    // Flags are cleared before the unbind call so a later bind starts a fresh
                    // request; if the call fails, the record is reset and detached from its
                    // process.
                    ibr.hasBound = false;
                    ibr.requested = false;

                    Intent intent = ibr.intent.getIntent();

                    if (DEBUG) {
                        Logger.debug(TAG,
                                "bringDownServiceLocked scheduleUnbindService for record: %s, intent: %s",
                                serviceRecord, intent);
                    }

                    try {
                        serviceRecord.app.getClient().scheduleUnbindService(serviceRecord, intent);
                    } catch (Exception e) {
                        Logger.warn(TAG, "bringDownServiceLocked scheduleUnbindService exception: ", e);
                        resetServiceRecord(serviceRecord, true, true);
                    }
                }
            }

            // The record is dropped from the registry, keyed by component and by the virtual user
            // derived from the service's uid, so the next start creates a new one.
            mRunningData.removeServiceRecord(ComponentUtils.toComponentName(serviceRecord.serviceInfo),
                    GaiaUserHandle.getVuserId(serviceRecord.serviceInfo.applicationInfo.uid));
            serviceRecord.foregroundId = 0;

            if (DEBUG) {
                Logger.debug(TAG, "bringDownServiceLocked scheduleStopService for record: %s", serviceRecord);
            }

            try {
                // destroying is set before the stop call so that serviceDoneExecuting type 2 for
                // this record purges and detaches it.
                serviceRecord.destroying = true;
                serviceRecord.app.getClient().scheduleStopService(serviceRecord);
            } catch (Exception e) {
                Logger.warn(TAG, "bringDownServiceLocked scheduleStopService exception: ", e);
                resetServiceRecord(serviceRecord, true, true);
            }
        }

        // Bindings are cleared on every path that reaches here, including when the service was
        // never created.
        serviceRecord.bindings.clear();
        return true;
    }

    /**
     * 启动 Service
     */
    @Override
    public final ComponentName startGuestService(IBinder who, Intent serviceIntent, int vuserId) {
        // Runs under the instance monitor like all service operations, and always requests a
        // start, which advances the start id.
        synchronized (this) {
            ServiceRecord serviceRecord = resolveServiceRecord(serviceIntent, vuserId,
                    "startGuestService", true);
            if (serviceRecord == null) {
                return null;
            }

            return bringUpService(serviceRecord, serviceIntent, vuserId, true);
        }
    }

    /**
     * 停止 Service
     */
    @Override
    public final int stopGuestService(IBinder who, Intent serviceIntent, int vuserId) {
        synchronized (this) {
            // createNew is false, so stopping a service that is not running does not create a
            // record; the result is 1 only if the service was really brought down.
            ServiceRecord serviceRecord = resolveServiceRecord(serviceIntent, vuserId,
                    "stopGuestService", false);
            if (serviceRecord == null) {
                return 0;
            }

            // Clearing the start request first leaves only auto-create bindings able to keep the
            // service alive.
            serviceRecord.startRequested = false;

            return bringDownService(serviceRecord) ? 1 : 0;
        }
    }

    /**
     * 停止 Service
     */
    @Override
    public final boolean stopGuestServiceToken(ComponentName name, IBinder token,
                                               int startId, int vuserId) {
        synchronized (this) {
            ServiceRecord serviceRecord = asServiceRecord(token);
            Logger.verbose(TAG, "stopGuestServiceToken resolved serviceRecord: %s", serviceRecord);

            // A startId of -1 stops unconditionally; otherwise it must match the last start id.
            // Example: after starts with ids 1 and 2, stopping with id 1 returns false and the
            // service keeps running.
            if (serviceRecord == null || (serviceRecord.getLastStartId() != startId && startId != -1)) {
                return false;
            }

            serviceRecord.startRequested = false;
            return bringDownService(serviceRecord);
        }
    }

    /**
     * bindService
     */
    @Override
    public final int bindGuestService(IBinder who, IBinder token, Intent serviceIntent,
                                      com.seltatra.gaia.client.stub.IGuestServiceConnection connection,
                                      int intFlags, int vuserId) {
        if (DEBUG) {
            Logger.verbose(TAG, "bindGuestService: %s", serviceIntent);
            Logger.debug(TAG, "bindGuestService callingUid=%d callingPid=%d",
                    Binder.getCallingUid(), Binder.getCallingPid());
        }

        synchronized (this) {
            // The caller must be a known guest process; -1 signals an unknown caller, while 0
            // below signals a failed bind.
            ProcessRecordG callerApp = mRunningData.getProcessByBinder(who);
            if (callerApp == null) {
                Logger.info(TAG, "bindGuestService callerApp record not found: %s", who);
                return -1;
            }

            ActivityRecordG activity = null;
            // A bind made from an activity is tied to its record so removeActivityConnections can
            // undo it; an unknown activity token fails the bind.
            if (token != null) {
                activity = mRunningData.findActivityRecord(token);
                if (activity == null) {

                    Logger.info(TAG, "bindGuestService callerActivity record not found: %s", token);
                    return 0;
                }
            }

            ServiceRecord serviceRecord = resolveServiceRecord(serviceIntent, vuserId,
                    "bindGuestService", true);
            if (serviceRecord == null) {
                return 0;
            }

            ComponentName serviceName = ComponentUtils.toComponentName(serviceRecord.serviceInfo);
            // Bindings are keyed by FilterComparison, so intents equal under filterEquals (extras
            // ignored) share one IntentBindingRecord and one onBind call.
            Intent.FilterComparison filter = new Intent.FilterComparison(serviceIntent);

            IntentBindingRecord ibr = serviceRecord.bindings.get(filter);
            if (ibr == null) {
                ibr = new IntentBindingRecord(serviceRecord, filter);
                serviceRecord.bindings.put(filter, ibr);
            }

            // One ServiceConnectionRecord per calling process per intent binding; repeated binds
            // from the same process reuse it.
            ServiceConnectionRecord sc = ibr.apps.get(callerApp);
            if (sc == null) {
                sc = new ServiceConnectionRecord(serviceRecord, ibr, callerApp);
                ibr.apps.put(callerApp, sc);
            }

            // A new ConnectionRecord is made for every call and registered in RunningData, where
            // unbindGuestService later finds it by connection.
            ConnectionRecord cr = new ConnectionRecord(sc, activity, connection, intFlags);
            mRunningData.addConnection(cr);

            // Only BIND_AUTO_CREATE brings the service up, and it does so without a start request.
            if ((intFlags & Context.BIND_AUTO_CREATE) != 0) {
                ComponentName compName = bringUpService(serviceRecord, serviceIntent, vuserId, false);
                if (compName == null) {
                    return 0;
                }
            }

            // If the service already published a binder for this intent, the client is connected
            // at once; when this is the only app and unbindFinished asked for a rebind, onRebind
            // is requested too.
            if (serviceRecord.app != null && serviceRecord.createTime > 0 && sc.intentBinding.received) {

                dispatchServiceConnection(cr.conn, serviceName, sc.intentBinding.binder, false);
                if (sc.intentBinding.apps.size() == 1 && sc.intentBinding.doRebind) {
                    requestServiceBinding(serviceRecord, sc.intentBinding, true);
                }

            } else if (!sc.intentBinding.requested) {

                // Otherwise onBind is requested once; if the service is not created yet,
                // requestServiceBinding does nothing and bringUpService asks later.
                requestServiceBinding(serviceRecord, sc.intentBinding, false);
            }

            return 1;
        }
    }

    /**
     * unbindService
     *
     * @param connection
     * @return true, unbind succeed
     */
    @Override
    public final boolean unbindGuestService(com.seltatra.gaia.client.stub.IGuestServiceConnection connection) {
        synchronized (this) {
            // Returns false when RunningData has no records for this connection.
            ArrayList<ConnectionRecord> connections = mRunningData.getConnections(connection);
            if (connections == null) {

                Logger.warn(TAG, "unbindGuestService connections not found for: %s", connection.asBinder());
                return false;
            }

            Logger.debug(TAG, "unbindGuestService unbind conn(%s) for records: %s",
                    connection.asBinder(), connections.size());

            // Always takes the head of the list; removeConnection is expected to remove it via
            // RunningData. The check below drops a head that was not removed, so the loop cannot
            // spin forever.
            while (connections.size() > 0) {
                ConnectionRecord r = connections.get(0);


                removeConnection(r, null);

                if (connections.size() > 0 && connections.get(0) == r) {
                    Logger.warn(TAG, "unbindGuestService %s not remove for binder(%s)", r, connection.asBinder());
                    connections.remove(0);
                }
            }

            return true;
        }
    }

    /**
     * {@link android.app.Service#onUnbind(Intent)}
     *
     * @param who     service token
     * @param intent  unbindService intent
     */
    @Override
    public final void unbindFinished(IBinder who, Intent intent, boolean rebind) {
        synchronized (this) {
            // Unknown tokens are logged and ignored.
            ServiceRecord serviceRecord = asServiceRecord(who);
            if (serviceRecord == null) {
                Logger.warn(TAG, "unbindFinished call with unknown service token(%s) for intent: %s", who, intent);
                return;
            }

            Intent.FilterComparison filter = new Intent.FilterComparison(intent);
            IntentBindingRecord ibr = serviceRecord.bindings.get(filter);
            if (ibr != null) {
                // If apps are still bound to this intent, onRebind is requested at once; otherwise
                // doRebind is set so the next bindGuestService triggers the rebind.
                if (ibr.apps.size() > 0) {

                    requestServiceBinding(serviceRecord, ibr, true);

                } else {

                    ibr.doRebind = true;

                }
            }
        }
    }

    /**
     * scheduleServiceArgs
     * scheduleCreateService
     * scheduleBindService
     * 成功回调，清理，标记状态
     *
     * @param which   service token
     * @param type    kind of the finished operation
     * @param startId
     * @param result  {@link Service#START_STICKY}, {@link Service#START_STICKY_COMPATIBILITY},
     *                {@link Service#START_NOT_STICKY} or {@link Service#START_REDELIVER_INTENT}
     */
    @Override
    public final void serviceDoneExecuting(IBinder which, int type, int startId, int result) {
        synchronized (this) {
            ServiceRecord serviceRecord = asServiceRecord(which);
            if (serviceRecord == null) {
                Logger.warn(TAG, "serviceDoneExecuting(%d) for token(%s) found empty record", type, which);
                return;
            }

            if (DEBUG) {
                Logger.debug(TAG, "serviceDoneExecuting(%d) for record: %s", type, serviceRecord);
            }

            // Type 1 reports a finished start: the four known start results are accepted without
            // further action, and any other value is reported to the crash reporter. Types other
            // than 1 and 2 are ignored.
            if (1 == type) {
                switch (result) {
                    case Service.START_STICKY_COMPATIBILITY:


                    case Service.START_STICKY:
                    case Service.START_NOT_STICKY:
                    case Service.START_REDELIVER_INTENT:
                        break;

                    default:

                        CrashReporter.get().report(
                                new RuntimeException("Unknown service start result: " + result),
                                "SERVICE_DONE_EXECUTING", null);
                        break;
                }
            } else if (2 == type) {
                // Type 2 passes destroying as both flags, so only a record marked by
                // bringDownService has its bindings purged and is detached from its process.
                resetServiceRecord(serviceRecord, serviceRecord.destroying, serviceRecord.destroying);
            }
        }
    }

    /**
     * Reset ServiceRecord status
     */
    private static void resetServiceRecord(ServiceRecord serviceRecord,
                                           boolean purgeBinding, boolean killService) {
        // purgeBinding clears destroying and all bindings; killService detaches the process and
        // zeroes createTime so the next bring-up creates the service again.
        if (purgeBinding) {
            serviceRecord.destroying = false;
            serviceRecord.bindings.clear();
        }

        if (killService) {
            serviceRecord.app = null;
            serviceRecord.createTime = 0;
        }
    }


    // Full reset, equivalent to both flags true.
    private static void clearServiceRecord(ServiceRecord serviceRecord) {
        resetServiceRecord(serviceRecord, true, true);
    }


    /**
     *
     * @param token {@link ServiceRecord}
     * @param intent
     * @param service binder returned by the service
     * @see Service#onBind(Intent)
     */
    @Override
    public final void publishService(IBinder token, Intent intent, IBinder service) {
        synchronized (this) {
            ServiceRecord serviceRecord = asServiceRecord(token);
            if (serviceRecord != null) {
                // The binder is stored on the matching intent binding and marked requested and
                // received, so later binds for the same intent connect immediately in
                // bindGuestService.
                Intent.FilterComparison filterComparison = new Intent.FilterComparison(intent);
                IntentBindingRecord ibr = serviceRecord.bindings.get(filterComparison);
                ComponentName serviceName = ComponentUtils.toComponentName(serviceRecord.serviceInfo);

                if (ibr != null) {

                    ibr.binder = service;
                    ibr.requested = true;
                    ibr.received = true;

                    for (int conni = serviceRecord.connections.size() - 1; conni >= 0; conni--) {
                        ArrayList<ConnectionRecord> c = serviceRecord.connections.valueAt(conni);
                        for (int i = 0; i < c.size(); i++) {
                            ConnectionRecord cr = c.get(i);
                            // Only connections whose intent binding equals the published intent
                            // under FilterComparison get this binder.
                            if (filterComparison.equals(cr.binding.intentBinding.intent)) {
                                dispatchServiceConnection(cr.conn, serviceName, service, false);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public final IBinder peekService(Intent serviceIntent, int vuserId) {
        synchronized (this) {
            // Lookup only: nothing is created or started, and null comes back if the service is
            // not running or has not published a binder for this intent.
            ServiceInfo serviceInfo = queryServiceInfo(serviceIntent, vuserId);
            if (serviceInfo == null) {

                Logger.warn(TAG, "peekService serviceInfo not resolved for intent: %s", serviceIntent);
                return null;
            }

            Logger.debug(TAG, "peekService resolved serviceInfo: %s", serviceInfo);

            ServiceRecord serviceRecord = mRunningData.getServiceRecord(serviceInfo);
            if (serviceRecord == null) {

                Logger.warn(TAG, "peekService service record not found for serviceInfo: %s", serviceInfo);
                return null;
            }

            // bindings are keyed by FilterComparison
            IntentBindingRecord binding = serviceRecord.bindings.get(new Intent.FilterComparison(serviceIntent));
            if (binding != null) {
                return binding.binder;
            }
        }
        return null;
    }

    // Same rule bringDownService uses: started if a start is requested or any connection was made
    // with BIND_AUTO_CREATE.
    private static boolean isServiceStarted(ServiceRecord serviceRecord) {
        if (serviceRecord.startRequested) {
            return true;
        }

        boolean started = false;
        for (int conni = serviceRecord.connections.size() - 1; conni >= 0 && !started; conni--) {
            ArrayList<ConnectionRecord> c = serviceRecord.connections.valueAt(conni);
            for (int i = 0; i < c.size(); i++) {

                if ((c.get(i).flags & Context.BIND_AUTO_CREATE) != 0) {
                    started = true;
                    break;
                }
            }
        }
        return started;
    }

    /**
     * bindService内部实现
     */
    private void removeConnection(ConnectionRecord r, ProcessRecordG skip) {
        // skip is the dying process when called from onProcessDead, and is passed through to
        // RunningData's cleanup.
        mRunningData.removeConnection(r, skip);


        // Connections already marked serviceDead were disconnected by bringDownService, so nothing
        // more is sent for them.
        if (!r.serviceDead) {
            final ServiceConnectionRecord s = r.binding;
            ServiceRecord serviceRecord = s.service;

            if (serviceRecord.app != null && serviceRecord.app.getClientBinder() != null &&
                    serviceRecord.createTime > 0) {

                // Once no apps remain on this intent binding and onBind had run, onUnbind is
                // scheduled; a failure to reach the process resets the whole record.
                if (s.intentBinding.apps.size() == 0 && s.intentBinding.hasBound) {

                    s.intentBinding.hasBound = false;
                    s.intentBinding.doRebind = false;

                    Intent intent = s.intentBinding.intent.getIntent();

                    if (DEBUG) {
                        Logger.debug(TAG,
                                "removeConnectionLocked scheduleUnbindService for record: %s, intent: %s",
                                serviceRecord, intent);
                    }

                    try {
                        serviceRecord.app.getClient().scheduleUnbindService(serviceRecord, intent);
                    } catch (Exception e) {
                        Logger.warn(TAG, "removeConnectionLocked scheduleUnbindService exception: ", e);
                        resetServiceRecord(serviceRecord, true, true);

                    }
                }
            }

            // Dropping an auto-create connection may let the service stop; bringDownService
            // rechecks the remaining connections and the start request before stopping anything.
            if ((r.flags & Context.BIND_AUTO_CREATE) != 0) {

                bringDownService(r.binding.service);
            }
        }
    }

    private void removeActivityConnections(ActivityRecordG r) {
        // Takes the instance monitor because it is reached from activityDestroyed, which is not
        // synchronized itself.
        synchronized (this) {
            for (ConnectionRecord connectionRecord : r.connections) {
                removeConnection(connectionRecord, null);
            }
        }
    }

    private static void requestServiceBindings(ServiceRecord serviceRecord) {
        Iterator<IntentBindingRecord> itr = serviceRecord.bindings.values().iterator();
        while (itr.hasNext()) {
            IntentBindingRecord ibr = itr.next();
            // Stops at the first false, which happens only when the service is not created or a
            // bind call failed with RemoteException.
            if (!requestServiceBinding(serviceRecord, ibr, false)) {
                break;
            }
        }
    }

    private static boolean requestServiceBinding(ServiceRecord serviceRecord, IntentBindingRecord binding, boolean rebind) {
        // Nothing can be bound before the service is created in a process; false tells callers to
        // stop trying for now.
        if (serviceRecord.app == null || serviceRecord.createTime <= 0) {
            return false;
        }

        // A first request goes out once; a rebind is sent even if already requested. Bindings with
        // no apps are skipped but still count as success.
        if (!binding.requested || rebind) {

            if (binding.apps.size() > 0) {
                Intent intent = binding.intent.getIntent();

                if (DEBUG) {
                    Logger.debug(TAG,
                            "requestServiceBindingLocked scheduleBindService for record: %s, intent: %s",
                            serviceRecord, intent);
                }

                try {
                    serviceRecord.app.getClient().scheduleBindService(serviceRecord, intent, rebind);
                    // A rebind leaves requested untouched, while hasBound is set and any pending
                    // doRebind is cleared in both cases.
                    if (!rebind) {
                        binding.requested = true;
                    }
                    binding.hasBound = true;
                    binding.doRebind = false;
                } catch (RemoteException e) {
                    Logger.errorTrace(TAG, "requestServiceBindingLocked scheduleBindService exception: ", e);
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public final ParceledListSliceG<ActivityManager.RunningServiceInfo> getRunningServices(
            int maxNum, int flags, int vuserId) {
        // maxNum and flags are not used; only the virtual user filters the list.
        return mRunningData.getRunningServices(vuserId);
    }

    @Override
    public final void setServiceForeground(ComponentName className, IBinder token, int id,
            Notification notification, boolean removeNotification, int vuserId) {
        // The token is used directly as the service record; a null token ends the call after
        // logging.
        ServiceRecord record = (ServiceRecord) token;
        if (DEBUG) {
            Logger.verbose(TAG, "setServiceForeground: id=%s, remove=%s, notification=%s, record=%s",
                    id, removeNotification, notification, record);
        }

        if (record == null) {
            return;
        }

        // A non-zero id needs a notification. If it differs from the current foreground id, the
        // old notification is cancelled first. Example: foregroundId 5 then id 7 cancels 5 and
        // posts 7.
        if (id != 0) {
            if (notification == null) {
                throw new IllegalArgumentException("null notification");
            }
            if (record.foregroundId != id) {
                if (record.foregroundId != 0) {
                    cancelNotification(vuserId,
                            record.foregroundId, record.serviceInfo.packageName);
                }
                record.foregroundId = id;
            }
            record.foregroundNotification = notification;

            notifyNotification(vuserId, record.foregroundId,
                    record.serviceInfo.packageName, record.foregroundNotification);
        } else {
            // With id 0, the notification is cancelled and cleared only when removeNotification is
            // set; otherwise it stays posted.
            if (removeNotification) {
                cancelNotification(vuserId, record.foregroundId, record.serviceInfo.packageName);
                record.foregroundId = 0;
                record.foregroundNotification = null;
            }
        }
    }

    private void cancelNotification(int userId,
            int id, String basePkg) {
        // The guest id and package are mapped to the host id and tag through the guest
        // notification service, using the same mapping as notifyNotification, so the cancel hits
        // the notification that was posted.
        int notifyId = com.seltatra.gaia.server.notification.GuestNotificationService.getInstance()
                .dealNotificationId(id, basePkg, null, userId);
        String tag = com.seltatra.gaia.server.notification.GuestNotificationService.getInstance()
                .dealNotificationTag(notifyId, basePkg, null, userId);
        if (DEBUG) {
            Logger.debug(TAG, "cancelNotification: id=%d, tag=%s", notifyId, tag);
        }

        mNotificationManager.cancel(tag, notifyId);
    }

    private void notifyNotification(int userId, int id,
            String pkgName, Notification notification) {
        int notifyId = com.seltatra.gaia.server.notification.GuestNotificationService.getInstance()
                .dealNotificationId(id, pkgName, null, userId);
        String tag = com.seltatra.gaia.server.notification.GuestNotificationService.getInstance()
                .dealNotificationTag(notifyId, pkgName, null, userId);
        // The notification is recorded with the guest notification service before it is posted;
        // failures to post are printed and swallowed.
        com.seltatra.gaia.server.notification.GuestNotificationService.getInstance()
                .addNotification(notifyId, tag, pkgName, userId, notification);
        try {
            if (DEBUG) {
                Logger.debug(TAG, "notifyNotification: id=%s, tag=%s, notification=%s",
                        notifyId, tag, notification);
            }
            mNotificationManager.notify(tag, notifyId, notification);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }



    /**
     * Binds a service from the host context on behalf of the given virtual user.
     */
    public static boolean bindServiceAsUser(Intent service, ServiceConnection conn, GaiaUserHandle user) {
        // The caller's intent is copied, and the virtual user id rides along as an extra; the bind
        // itself runs from the host context with auto-create.
        Intent proxy = new Intent(service);

        proxy.putExtra("GaiaKey@_vuser_id_", user.getIdentifier());

        return ClientContext.get().getHostContext().bindService(proxy, conn,
                Context.BIND_AUTO_CREATE | Context.BIND_NOT_FOREGROUND | Context.BIND_ALLOW_OOM_MANAGEMENT);
    }

    /**
     * call end Service Connection
     */
    private static void dispatchServiceConnection(com.seltatra.gaia.client.stub.IGuestServiceConnection connection,
                                                  ComponentName comp, IBinder service, boolean dead) {
        // dead = true reports a disconnect. A RemoteException from a client that has gone away is
        // only logged, so one dead client never blocks the others.
        try {
            connection.connected(comp, service, dead);
            if (DEBUG) {
                Logger.verbose(TAG, "%s service(%s, %s, %s) with IBinder(%s) success",
                        (dead ? "disconnect" : "connect"),
                        connection, comp, dead, service);
            }
        } catch (RemoteException e) {
            if (DEBUG) {
                Logger.info(TAG, "%s service(%s, %s, %s) with IBinder(%s) failed",
                        (dead ? "disconnect" : "connect"),
                        connection, comp, dead, service);
            }
        }
    }

    /**
     * Starts the provider's process if needed and acquires the provider binder from it.
     */
    @Override
    public final IBinder acquireProviderClient(int pid, ProviderInfo providerInfo) {
        if (DEBUG) {
            Logger.verbose(TAG, "acquireProviderClient info: %s", providerInfo);
        }

        ProcessRecordG app;
        synchronized (this) {
            // Only the process start runs under the monitor; the wait for the guest bind below
            // runs outside it.
            app = GProcessSupervisorProvider.startProcess(providerInfo, GaiaUserHandle.getVuserId(providerInfo.applicationInfo.uid));
        }
        // A process started just now binds its guest app on its main thread; wait for that, holding no lock,
        // since the bind reports to onGuestAppBound. The caller's own process, asking during its bind, is not waited on.
        if (app != null && app.isAlive() && !app.isReady() && app.pid != pid) {
            try {
                app.getServiceClient().bindGuestApp();
            } catch (RemoteException e) {
                Logger.error(TAG, e);
            }
        }

        // After the optional wait, the process must be bound and ready; otherwise no provider can
        // be asked for.
        if (app == null || !app.isReady()) {
            Logger.info(TAG, "acquireProviderClient process dead so quickly or start process unsuccessful return null");
            return null;
        }

        Logger.info(TAG, "acquireProviderClient call guest");
        try {
            // The provider binder comes from the guest process itself and is returned to the
            // caller unchanged.
            IBinder holder = app.getClient().acquireProviderClient(providerInfo);
            Logger.info(TAG, "acquireProviderClient " + holder);
            Logger.error(TAG, new Object[]{"acquireProviderClient  return to guest \uff08", holder,
                    ") from another guest:"});
            return holder;
        } catch (RemoteException e) {
            Logger.error(TAG, e);
        }
        return null;
    }

    // -------------------------------
    // receiver

    /**
     * Checks and rewrites a guest broadcast.
     *
     * @param intent         Intent
     * @param receiver       IntentReceiver
     * @param vuid           int
     * @param callingPid        CallingPid
     * @param callingPkgName
     * @return the intent to send, or null if the broadcast is dropped
     */
    @Override
    public final Intent broadcastIntentLocked(Intent intent,
                                              com.seltatra.gaia.client.stub.IGuestIntentReceiver receiver, int vuid, int callingPid,
                                              String callingPkgName) {
        Logger.verbose(TAG, "broadcastIntentLocked(vuid:%s): %s", vuid, intent);

        // Works on a copy so the caller's intent is untouched; FLAG_RECEIVER_REGISTERED_ONLY
        // restricts delivery to receivers registered at runtime.
        Intent wrapperIntent = new Intent(intent);
        wrapperIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);

        final int vuserId = GaiaUserHandle.getVuserId(vuid);
        // Only the exact system uid counts as system; every other caller is subject to the checks
        // below.
        final boolean callerIsSystem = (vuid == android.os.Process.SYSTEM_UID);

        final String action = wrapperIntent.getAction();
        boolean isProtectedBroadcast = com.seltatra.gaia.client.broadcast.ProtectedBroadcasts.isProtected(action);


        if (!callerIsSystem) {

            // Non-system callers may not send protected broadcasts; the SecurityException reaches
            // the caller.
            if (isProtectedBroadcast) {
                String message = "Permission Denial: not allowed to send broadcast "
                        + action + " from pid=" + callingPid + ", uid=" + vuid;
                Logger.warn(TAG, message);
                throw new SecurityException(message);
            }


            // Widget configure and update broadcasts are confined to the caller's own package: an
            // explicit component must belong to it, and an implicit intent is pinned to it with
            // setPackage.
            if (AppWidgetManager.ACTION_APPWIDGET_CONFIGURE.equals(action) ||
                    AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
                if (callingPkgName == null) {
                    String message = "Permission Denial: not allowed to send broadcast "
                            + action + " from unknown caller.";
                    Logger.warn(TAG, message);
                    throw new SecurityException(message);
                } else if (wrapperIntent.getComponent() != null) {

                    if (!wrapperIntent.getComponent().getPackageName().equals(callingPkgName)) {
                        String message = "Permission Denial: not allowed to send broadcast "
                                + action + " to " + wrapperIntent.getComponent().getPackageName()
                                + " from " + callingPkgName;
                        Logger.warn(TAG, message);
                        throw new SecurityException(message);
                    }
                } else {

                    wrapperIntent.setPackage(callingPkgName);
                }
            }
        }

        if (action != null) {
            switch (action) {

                // Package-state broadcasts are allowed only from the system caller, so the kill
                // branches below run only for it.
                case Intent.ACTION_UID_REMOVED:
                case Intent.ACTION_PACKAGE_REMOVED:
                case Intent.ACTION_PACKAGE_CHANGED:
                case Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE:
                case Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE:
                case Intent.ACTION_PACKAGES_SUSPENDED:
                case Intent.ACTION_PACKAGES_UNSUSPENDED:

                    if (!callerIsSystem) {


                        String message = "Permission Denial: " + wrapperIntent.getAction()
                                + " broadcast from " + callingPkgName + " (pid=" + callingPid
                                + ", uid=" + vuid + ") requires "
                                + "android.permission.BROADCAST_PACKAGE_REMOVED";
                        Logger.warn(TAG, message);
                        throw new SecurityException(message);
                    }
                    break;
            }

            switch (action) {


                case Intent.ACTION_PACKAGE_REPLACED:
                    Uri data1 = wrapperIntent.getData();
                    if (data1 != null) {
                        String[] pkgs = null;
                        String pkg = data1.getSchemeSpecificPart();
                        if (pkg != null) {
                            pkgs = new String[]{pkg};
                        }
                    }
                    break;
                case Intent.ACTION_PACKAGE_CHANGED:
                case Intent.ACTION_PACKAGE_REMOVED:

                    Uri data2 = wrapperIntent.getData();
                    if (data2 != null) {
                        String ssp;
                        if ((ssp = data2.getSchemeSpecificPart()) != null) {
                            // Guest processes of the named package in the caller's virtual user
                            // are killed unless the sender set EXTRA_DONT_KILL_APP.
                            if (!wrapperIntent.getBooleanExtra(Intent.EXTRA_DONT_KILL_APP, false)) {

                                GProcessSupervisorProvider.killGuestAppsByPkg(ssp, vuserId);
                            }
                        }
                    }
                    break;

                case Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE:
                    // Every package in EXTRA_CHANGED_PACKAGE_LIST is killed for the caller's
                    // virtual user.
                    String[] list = wrapperIntent.getStringArrayExtra(
                            Intent.EXTRA_CHANGED_PACKAGE_LIST);
                    for (String pkgName : list) {

                        GProcessSupervisorProvider.killGuestAppsByPkg(pkgName, vuserId);
                    }
                    break;


                // Shortcut create, install and uninstall broadcasts are dropped by returning null.
                case Intent.ACTION_CREATE_SHORTCUT:
                case "com.android.launcher.action.UNINSTALL_SHORTCUT":
                case "com.android.launcher.action.INSTALL_SHORTCUT":
                    return null;

                case Intent.ACTION_PACKAGE_DATA_CLEARED:


                case Intent.ACTION_PACKAGE_ADDED:
                case Intent.ACTION_TIMEZONE_CHANGED:
                case Intent.ACTION_TIME_CHANGED:
                case Proxy.PROXY_CHANGE_ACTION:

                case KeyChain.ACTION_TRUST_STORE_CHANGED:
                    break;

                case "android.hardware.action.NEW_PICTURE":
                case "android.hardware.action.NEW_VIDEO":

                    wrapperIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                    break;
                default:
                    break;
            }
        }


        // The redirector makes the final host intent and may itself return null to drop the
        // broadcast.
        return com.seltatra.gaia.redirect.IntentRedirector.redirectBroadcast(wrapperIntent, vuserId);
    }

    /**
     * Broadcast a static Intent,
     * dispatch to a handler to build the complete guest Intent
     *
     * @param vuid
     * @param info         ActivityInfo
     * @param intent       Intent
     * @param pendingResultData BroadcastReceiver.PendingResult
     * @return boolean - Always true
     */
	final boolean handleStaticBroadcast(int vuid, ActivityInfo info, Intent intent,
										PendingResultData pendingResultData) {
		// The real guest intent travels as an extra on the host intent; when it is missing, the
		// host intent is used as the guest intent.
		Intent guestIntent = intent.getParcelableExtra("GaiaKey@_guest_intent_");
		Logger.error(TAG, new Object[]{"handleStaticBroadcast vuid:", vuid, " real:", guestIntent, " info:", info});
		guestIntent = (guestIntent != null ? guestIntent : intent);

		com.seltatra.gaia.redirect.IntentRedirector.prepareGuestIntent(guestIntent);

		synchronized (this) {
			// The receiver's process is looked up by process name and guest uid and started when
			// absent.
			ProcessRecordG processRecord = mRunningData.findProcess(info.processName, vuid);
			if (processRecord == null) {
				Logger.debug(TAG, "handleStaticBroadcastAsUser process(%s) newly start process",
						info.processName);

				processRecord = GProcessSupervisorProvider.startProcess(info,
						GaiaUserHandle.getVuserId(vuid));
			}

			Logger.verbose(TAG, "handleStaticBroadcastAsUser vuid(%s) processRecord(%s) info(%s) for intent: %s",
					vuid, processRecord, info, guestIntent);

			// With no process or client binder, the pending result is finished so the broadcast
			// does not stay open; the method still returns true.
			if (processRecord == null || processRecord.getClientBinder() == null) {
				Logger.warn(TAG, "process(%s) inactive for performStaticReceiver", info.processName);

				pendingResultData.finish();
				return true;
			}

			performStaticReceiver(processRecord.getClient(), info, guestIntent, pendingResultData);

		}
		return true;
	}

    // Same flow as handleStaticBroadcast but takes the intent as given, and tolerates a null
    // pendingResultData.
    private void handleStaticBroadcastLocked(int vuid, ActivityInfo info, Intent intent,
                                             PendingResultData pendingResultData) {
		synchronized (this) {
			ProcessRecordG processRecord = mRunningData.findProcess(info.processName, vuid);
			if (processRecord == null) {
				Logger.debug(TAG, "handleStaticBroadcastAsUser process(%s) newly start process",
						info.processName);

				processRecord = GProcessSupervisorProvider.startProcess(info,
						GaiaUserHandle.getVuserId(vuid));
			}

			Logger.verbose(TAG, "handleStaticBroadcastAsUser vuid(%s) processRecord(%s) info(%s) for intent: %s",
					vuid, processRecord, info, intent);

			if (processRecord == null || processRecord.getClientBinder() == null) {
				Logger.warn(TAG, "process(%s) inactive for performStaticReceiver", info.processName);

				if (pendingResultData != null) {
					pendingResultData.finish();
				}
				return;
			}

			performStaticReceiver(processRecord.getClient(), info, intent, pendingResultData);

		}
    }

    /**
     * Call Static Receiver through Binder
     *
     * @param client              guest client
     * @param info                ActivityInfo
     * @param intent              Intent
     * @param pendingResultData BroadcastReceiver.PendingResult
     */
    private static void performStaticReceiver(IGuestClient client,
                                              ActivityInfo info, Intent intent, PendingResultData pendingResultData) {

        final ComponentName component = ComponentUtils.toComponentName(info);

        try {
            // Any failure, not just RemoteException, finishes the pending result so the ordered
            // broadcast can continue.
            client.scheduleStaticReceiver(info.processName, component, intent, pendingResultData);
        } catch (Throwable e) {


            if (pendingResultData != null) {



                pendingResultData.finish();
            }

            return;
        }
    }


    private static void broadcastIntent(Intent intent) {
        broadcastIntent(intent, GaiaUserHandle.VUSER_ALL);
    }

    public static void broadcastIntent(Intent intent, GaiaUserHandle user) {
        // A null user falls back to virtual user 0.
        sendBroadcastAsUser(intent, user == null ? 0 : user.getIdentifier());
    }

public static void sendBroadcastAsUser(Intent intent, int vuserId) {
        // The redirector may cancel the broadcast by returning null, in which case nothing is
        // sent.
        Intent broadcastIntent = com.seltatra.gaia.redirect.IntentRedirector.redirectBroadcast(intent, vuserId);
        if (broadcastIntent == null) {
            Logger.verbose(TAG, "broadcast intent was canceled by gaia: %s", intent);
            return;
        }
        ClientContext.get().getHostContext().sendBroadcast(broadcastIntent);
    }

    public static void sendOrderedBroadcast(Intent intent, GaiaUserHandle user,
                                            BroadcastReceiver resultReceiver) {
        Intent broadcastIntent = com.seltatra.gaia.redirect.IntentRedirector.redirectBroadcast(intent, user == null ?
                0 : user.getIdentifier());
        if (broadcastIntent == null) {
            Logger.verbose(TAG, "broadcast intent was canceled by gaia: %s", intent);
            return;
        }
        // Sent from the host context with RESULT_OK as the initial result code, and the caller's
        // receiver collects the final result.
        ClientContext.get().getHostContext().sendOrderedBroadcast(broadcastIntent, null,
                resultReceiver, null, Activity.RESULT_OK, null, null);
    }

    /**
     * broadcast App Installation
     *
     * @param packageName Guest Package Name
     * @param vuid        guest Context UID
     */
    public static void sendPackageAdded(String packageName, int vuid, boolean replacing) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PACKAGE_ADDED);
        // The data URI is "package:" plus the package name, as built by buildPackageUri.
        intent.setData(buildPackageUri(packageName));
        intent.putExtra(Intent.EXTRA_UID, vuid);
        intent.putExtra(Intent.EXTRA_REPLACING, replacing);

        // Goes to all virtual users.
        broadcastIntent(intent, GaiaUserHandle.VUSER_ALL);
    }

    /**
     * broadcast App Uninstallation
     *
     * @param packageName Guest Package Name
     * @param vuid        guest Context UID
     */
    public static void sendPackageRemoved(String packageName, int vuid,
                                          boolean dataRemoved, boolean replacing) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PACKAGE_REMOVED);
        intent.setData(buildPackageUri(packageName));
        intent.putExtra(Intent.EXTRA_UID, vuid);
        intent.putExtra(Intent.EXTRA_DATA_REMOVED, dataRemoved);
        intent.putExtra(Intent.EXTRA_REPLACING, replacing);

        broadcastIntent(intent, GaiaUserHandle.VUSER_ALL);
    }

    /**
     * broadcast App First Start
     *
     * @param setting Guest App's Android PackageSettingG
     */
    public static void sendPackageFirstLaunch(PackageSettingG setting, int userId) {
        Intent intent = new Intent(
                Intent.ACTION_PACKAGE_FIRST_LAUNCH,
                Uri.fromParts("package", setting.packageName, null));
        intent.setPackage(setting.packageName);
        // The uid extra is rebuilt from the virtual user id and the app id, and delivery is
        // limited to that package in that user.
        intent.putExtra(Intent.EXTRA_UID, GaiaUserHandle.getVuid(userId, setting.appId));
        intent.putExtra("android.intent.extra.user_handle", userId);

        sendBroadcastAsUser(intent, userId);
    }



    private static Uri buildPackageUri(String packageName) {
        return Uri.fromParts("package", packageName, null);
    }

    // -----------------------------------------

    /**
     * PendingIntent - getActivity/getActivityAsUser
     * PendingIntent - getBroadcast/getBroadcastAsUser
     * PendingIntent - getService/getServiceAsUser
     */
    @Override
    public final PendingIntent getIntentSender(int type, int vuid, String packageName,
                                               String resolvedType, int requestCode, Intent[] intents, String[] resolvedTypes,
                                               int flags, Bundle options) {
        // A null record means the manager refused the request, and no PendingIntent is made.
        PendingIntentRecord record = mPendingIntents.createRecord(type, vuid, packageName, resolvedType, requestCode, intents, resolvedTypes, flags);
        if (record == null) {
            return null;
        }

        if (intents == null || intents.length == 0) {
            return null;
        }

        final Context context = ClientContext.get().getHostContext();

        // Only the last intent and the last resolved type are wrapped into the shell intent.
        Intent intent = intents[intents.length - 1];
        String lastResolvedType = resolvedTypes == null ? null : resolvedTypes[resolvedTypes.length - 1];

        PendingIntent intentSender = null;
        final String uuid = record.getUuid();

            // The type values follow the ActivityManager intent-sender constants named on each
            // case.
            switch (type) {



            case 2: { // ActivityManager.INTENT_SENDER_ACTIVITY
                Intent shellIntent = new Intent();
                shellIntent.setPackage(TagUtils.HOST_PKG);
                shellIntent.setClassName(TagUtils.HOST_PKG, TagUtils.PENDING_ACTIVITY_CLASS);

                // PendingIntents are matched by filterEquals, which ignores extras, so using the
                // record's uuid as the action keeps each shell PendingIntent distinct.
                shellIntent.setAction(uuid);

                RemoteIntent remoteIntent = new RemoteIntent(uuid,
                        intent, /*foreground: */false, vuid);
                remoteIntent.writeToIntent(shellIntent);

                // The options overload of getActivity exists only from Jelly Bean on; older levels
                // drop the options.
                if (ApiLevels.atLeastJellyBean()) {
                    intentSender = PendingIntent.getActivity(context, requestCode, shellIntent, flags, options);
                } else {
                    intentSender = PendingIntent.getActivity(context, requestCode, shellIntent, flags);
                }
                break;
            }
            case 1: { // ActivityManager.INTENT_SENDER_BROADCAST
                Intent shellIntent = new Intent();
                shellIntent.setPackage(TagUtils.HOST_PKG);
                shellIntent.setClassName(TagUtils.HOST_PKG, TagUtils.PENDING_RECEIVER_CLASS);

                shellIntent.setAction(uuid);

                RemoteIntent remoteIntent = new RemoteIntent(uuid,
                        intent, /*foreground: */false, vuid);
                remoteIntent.writeToIntent(shellIntent);

                intentSender = PendingIntent.getBroadcast(context, requestCode, shellIntent, flags);
                break;
            }
            case 4: // ActivityManager.INTENT_SENDER_SERVICE
            case 5: { // ActivityManager.INTENT_SENDER_FOREGROUND_SERVICE
                //indicate the final Intent to the real Intent
                intent.setDataAndType(intent.getData(), lastResolvedType);

                Intent shellIntent = new Intent();

                shellIntent.setPackage(TagUtils.HOST_PKG);
                shellIntent.setClassName(TagUtils.HOST_PKG, TagUtils.PENDING_SERVICE_CLASS);

                shellIntent.setAction(uuid);

                // Only type 5 marks the wrapped intent as a foreground-service request.
                RemoteIntent remoteIntent = new RemoteIntent(
                        uuid,
                        intent,
                        (type == 5),
                        vuid);
                remoteIntent.writeToIntent(shellIntent);

                intentSender = PendingIntent.getService(context, requestCode, shellIntent, flags);
                break;
            }

            // Unknown types are logged and reported, and no PendingIntent is returned.
            default: {
                String msg = "redirectIntentSender could not handle this type: " + type;
                Logger.error(TAG, msg);
                CrashReporter.get().report(new RuntimeException(msg), "HookedGetIntentSender", null);
                return null;
            }
        }

        if (intentSender != null) {

            // The binder behind the new PendingIntent is registered with the uuid, so binder-keyed
            // lookups such as getPendingIntentPackage and removePendingIntent find this record
            // later.
            IBinder iBinder = PendingIntentCompat2.Util.getMTarget(intentSender).asBinder();
            if (DEBUG) {
                Logger.verbose(TAG, "addPendingIntent: uuid=%s, pkgName=%s, binder=%s",
                        uuid, packageName, iBinder);
            }

            mPendingIntents.addPendingIntent(uuid, packageName, iBinder, intentSender);
        }
        return intentSender;
    }

    @Override
    public final void addPendingIntent(IBinder binder, Intent capturedIntent, String resolvedType,
                                       IBinder resultTo, String resultWho, int requestCode, int flagsMask, int flagsValues, Bundle options) {

        if (DEBUG) {
            Logger.verbose(TAG,
                    "addPendingIntentSend: binder=%s, fillIntent=%s, resolvedType=%s, " +
                            "resultTo=%s, resultWho=%s, resultCode=%s, " +
                            "flagsMask=%s, flagsValues=%s, options=%s",
                    binder, capturedIntent, resolvedType, resultTo, resultWho, requestCode,
                    flagsMask, flagsValues, options);
        }

        // Records the send parameters against the binder so the shell component can replay them
        // later.
        mPendingIntents.addPendingIntentSend(binder, capturedIntent, resolvedType, resultTo,
                resultWho, requestCode, flagsMask, flagsValues, options);
    }

    @Override
    public final void removePendingIntent(IBinder binder) {
        mPendingIntents.removeRecord(binder);
    }

    @Override
    public final boolean isPendingIntentImplicit(IBinder binder) {
        PendingIntentRecord rec = mPendingIntents.getRecord(binder);
        if (rec == null) {
            return false;
        }

        Intent[] intents = rec.getIntents();
        if (intents == null) {
            return false;
        }

        // A record counts as implicit unless at least one intent has both a package and a
        // component; a missing record or missing intents give false.
        for (Intent intent : intents) {
            if (intent.getPackage() != null && intent.getComponent() != null) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final String getPendingIntentPackage(IBinder binder) {
        PendingIntentRecord rec = mPendingIntents.getRecord(binder);
        return rec != null ? rec.getPackageName() : null;
    }

    @Override
    public final int getPendingIntentUid(IBinder binder) {
        PendingIntentRecord rec = mPendingIntents.getRecord(binder);



        // -1 signals an unknown binder.
        return rec != null ? rec.getVuid() : -1;
    }

    private PendingIntentRecord getPendingIntentRecord(IBinder token) {
        return mPendingIntents.getRecord(token);
    }

    public final PendingIntentRecord getPendingIntentByUuid(String uuid) {
        return mPendingIntents.getRecordByUuid(uuid);
    }

    private PendingIntentRecord.PendingIntentSender getPendingIntentSenderRecord(IBinder token) {
        return mPendingIntents.getSender(token);
    }

    public final PendingIntentRecord.PendingIntentSender getPendingIntentSenderByUuid(String uuid) {
        if (DEBUG) {
            Logger.debug(TAG, "getPendingIntentSend by uuid=%s", uuid);
        }

        return mPendingIntents.getSenderByUuid(uuid);
    }

    /**
     * Binder call
     */
    @Override
    public final void onGuestAppBound() {
        ProcessRecordG app;

        // Takes the write lock, since resuming the process and starting its deferred activity
        // change registry state; the calling pid identifies the process.
        Lock writeLock = mRunningData.getLock().writeLock();
        writeLock.lock();
        try {
            app = mRunningData.getProcessByPid(Binder.getCallingPid());
            if (app == null) {
                return;
            }

            GProcessSupervisorProvider.resumeProcess(app);

            // An activity deferred until the guest app finished binding is started now and
            // cleared, so it is not started twice.
            if (app.pendingActivity != null) {
                Logger.verbose(TAG, "guestAppDoneBinding lazy start activity: %s", app.pendingActivity);
                mActivityStarter.realStartActivity(app.pendingActivity);
                app.pendingActivity = null;
            }
        } finally {
            writeLock.unlock();
        }
    }

    // -------------------------------------------------------------------
    // Badger

    @Override
    public final void notifyBadgerChange(BadgerInfo badgerInfo) {
        if (badgerInfo != null && badgerInfo.packageName != null) {
            try {
				// The first report for a package stores the object; later reports copy only the
				// count into the stored object. Either way all badges are pushed to the listener.
				if(!mBadgerInfos.containsKey(badgerInfo.packageName)){
					mBadgerInfos.put(badgerInfo.packageName,badgerInfo);
				}else{
					BadgerInfo badger = mBadgerInfos.get(badgerInfo.packageName);
					badger.badgerCount = badgerInfo.badgerCount;
				}
                Logger.info(TAG,"notifyBadgerChange: pkg:"+badgerInfo.packageName+"; count="+badgerInfo.badgerCount);
                notifyBadgerListener();
            } catch (Exception e) {

            }
        }
    }

    @Override
    public final void setBadgerListener(IBinder listener) {
        // The new listener immediately receives the current badges.
        mBadgerListener = BadgerChangeListener.Stub.asInterface(listener);
        notifyBadgerListener();
    }

    private void notifyBadgerListener() {
        // Nothing is sent while no badges are known, or when the listener is missing or its binder
        // is no longer alive.
        if (mBadgerInfos == null || mBadgerInfos.isEmpty())
            return;
        try {
            if (mBadgerListener != null && mBadgerListener.asBinder().isBinderAlive()) {
				// The listener gets a snapshot list of every package's badge, not only the one
				// that changed.
				ArrayList<BadgerInfo> infos = new ArrayList<BadgerInfo>();
				infos.addAll(mBadgerInfos.values());
                mBadgerListener.onBadgersChanged(infos);
            }
        } catch (Exception e) {
            Logger.errorTrace(TAG,"notify badger change exception,",e);
        }
    }

    public final void onProcessDead(ProcessRecordG record) {
        synchronized (this) {
            if (DEBUG) {
                Logger.warn(TAG, "onProcessDead(receive DeathRecipient): %s", record);
            }

            // The process record is dropped first; its own connections are then removed with the
            // dead process passed as skip.
            mRunningData.removeProcess(record);


            for (int i = record.connections.size() - 1; i >= 0; i--) {
                removeConnection(record.connections.valueAt(i), record);
            }

            record.connections.clear();


            for (ServiceRecord serviceRecord : mRunningData.getServicesOfProcess(record.getId())) {
                if (DEBUG) {
                    Logger.verbose(TAG, "onProcessDead service: %s", serviceRecord);
                }

                // Services hosted by the dead process are detached and marked not created, so the
                // next bring-up schedules a fresh create.
                serviceRecord.app = null;
                serviceRecord.createTime = 0;


                // Every binding of those services is reset, so clients must be bound again and
                // onBind is requested anew.
                for (int i = serviceRecord.bindings.size() - 1; i >= 0; i--) {
                    IntentBindingRecord ibr = serviceRecord.bindings.valueAt(i);
                    ibr.binder = null;
                    ibr.hasBound = false;
                    ibr.received = false;
                    ibr.requested = false;
                }
            }

            for (ActivityRecordG activityRecord : mRunningData.getActivitiesOfProcess(record.getId())) {
                if (DEBUG) {
                    Logger.verbose(TAG, "onProcessDead activity: %s", activityRecord);
                }

                // Activities of the dead process are marked destroyed through the launcher.
                ActivityLauncher.markActivityDestroyed(activityRecord);
            }
        }
    }

    // Runs the connection and service cleanup of onProcessDead without removing the process,
    // touching activities, or taking the monitor.
    private void cleanupDeadProcess(ProcessRecordG r) {

        for (int i = r.connections.size() - 1; i >= 0; i--) {
            removeConnection(r.connections.valueAt(i), r);
        }

        r.connections.clear();


        for (ServiceRecord sr : mRunningData.getServicesOfProcess(r.getId())) {
            if (DEBUG) {
                Logger.verbose(TAG, "onProcessDead service: %s", sr);
            }

            sr.app = null;
            sr.createTime = 0;


            for (int i = sr.bindings.size() - 1; i >= 0; i--) {
                IntentBindingRecord ibr = sr.bindings.valueAt(i);
                ibr.binder = null;
                ibr.hasBound = false;
                ibr.received = false;
                ibr.requested = false;
            }
        }
    }

    // -----------------------------------------------------------------
    // Utils

    private static ContentResolver getContentResolver() {
        return ClientContext.get().getHostContext().getContentResolver();
    }

    static ActivityInfo resolveActivityInfo(Intent intent, int vuserId) {
        if (intent == null) {
            return null;
        }

        // The intent's type is resolved through the host content resolver before matching, with no
        // flags.
        ResolveInfo r = LibraryRegistry.get().resolveIntent(intent,
                intent.resolveTypeIfNeeded(getContentResolver()), 0, vuserId);
        return r == null ? null : r.activityInfo;
    }

    private static ServiceInfo resolveService(Intent intent, int vuserId) {
        return queryServiceInfo(intent, vuserId);
    }

    private static ServiceInfo queryServiceInfo(Intent intent, int vuserId) {
        if (intent == null) {
            return null;
        }

        // Unlike resolveActivityInfo, only the type already set on the intent is used.
        ResolveInfo r = LibraryRegistry.get().resolveService(intent, intent.getType(), 0, vuserId);
        return r == null ? null : r.serviceInfo;
    }

    // -------------------- Lifecycle -------------------------

    private static void initStatics() {

    }

    private static void clearStatics() {

    }

    @Override
    public final void onStart() {

    }
}
