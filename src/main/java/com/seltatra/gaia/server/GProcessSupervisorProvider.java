/*
 * Runs the supervisor side of a guest-process host as a content provider. Its creation builds a
 * map of named service binders and initializes them on a background thread. Its call method hands
 * out one supervisor binder, which other processes fetch through getSupervisorBinder and use to
 * attach themselves. attachProcessClient turns each attaching client binder into a ProcessRecordG
 * kept in RunningData, and links to the binder's death so the visible host process can be told.
 * startProcessLocked reserves a free stub slot, asks that stub's provider to initialize the
 * process, then attaches the client binder it returns. startProcessLocked and attachProcess hold
 * RunningData's write lock, and initServices its read lock, while they touch the shared process
 * list and the servicesReady flag.
 */
package com.seltatra.gaia.server;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Process;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.seltatra.commons.async.AsyncExecutors;
import com.seltatra.commons.provider.ProviderCalls;
import com.seltatra.commons.utils.ApiLevels;
import com.seltatra.gaia.StringRes;
import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.client.ClientContext;
import com.seltatra.gaia.client.GProcessClient;
import com.seltatra.gaia.client.GuestProcessClient;
import com.seltatra.gaia.client.ProcessClientStub;
import com.seltatra.gaia.client.core.MirrorController;
import com.seltatra.gaia.client.proxy.CrashReporter;
import com.seltatra.gaia.client.stub.HostSupervisorDaemonService;
import com.seltatra.gaia.gserver.GaiaAppManagerService;
import com.seltatra.gaia.helper.collection.ServiceMap;
import com.seltatra.gaia.helper.compat.BundleCompat;
import com.seltatra.gaia.helper.compat.StartupCompat;
import com.seltatra.gaia.helper.compat.bit32bit64.MirrorRunnable;
import com.seltatra.gaia.helper.utils.ComponentUtils;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.naked.metadata.android.app.ApplicationThreadNativeCAG;
import com.seltatra.gaia.naked.metadata.android.app.IApplicationThreadCAG;
import com.seltatra.gaia.naked.metadata.android.content.pm.ApplicationInfoCAG;
import com.seltatra.gaia.os.GaiaUserHandle;
import com.seltatra.gaia.remote.GuestProcessInfo;
import com.seltatra.gaia.server.accounts.GaiaAccountManagerService;
import com.seltatra.gaia.server.am.GuestActivityManager;
import com.seltatra.gaia.server.am.ProcessRecordG;
import com.seltatra.gaia.server.am.RunningData;
import com.seltatra.gaia.server.base.BaseSystemService;
import com.seltatra.gaia.server.content.GaiaContentService;
import com.seltatra.gaia.server.extension.ExtensionService;
import com.seltatra.gaia.server.job.GaiaJobSchedulerService;
import com.seltatra.gaia.server.pm.GaiaUserManagerService;
import com.seltatra.gaia.server.pm.LibraryRegistry;
import com.seltatra.gaia.server.pm.PackageRegistry;
import com.seltatra.gaia.server.pm.PackageSettingG;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

/**
 * Only the provider's call method carries work; the query, insert, update, delete and getType
 * overrides return null or 0.
 */
public class GProcessSupervisorProvider extends ContentProvider {

    private static final String TAG = TagUtils.getTag(GProcessSupervisorProvider.class);

    /**
     * Authority that getSupervisorBinder passes to ProviderCalls to reach this provider from
     * another process.
     */
    public static final String AUTHORITY = "com.app.hider.master.dual.app.gaia.provider.GProcessSupervisorProvider";

    /**
     * provider call method that returns the supervisor binder
     */
    public static final String CHECK_INIT_METHOD = "checkInit";
    /**
     * One binder object per class load. Its token is a fresh random UUID, and getToken returns it
     * unchanged.
     */
    private static final SupervisorBinder supervisorBinder = new SupervisorBinder(UUID.randomUUID().toString());
    /**
     * Null until initLocked runs, so getServiceBinder returns null before then. Keys are each
     * ServiceBinder's getName, so a second binder registered under the same name replaces the
     * first.
     */
    private static Map<String, ServiceBinder> services;
    private static final RunningData runningData = RunningData.getInstance();
    /**
     * Set to true after initLocked even when initLocked threw, so initialization is tried only
     * once per process.
     */
    private static volatile boolean initialized = false;
    private static volatile GProcessSupervisorProvider instance = null;
    /**
     * Written under the read lock in initServices. attachProcessClient reads it so that clients
     * attaching after the ready broadcast still get onServicesReady.
     */
    private static volatile boolean servicesReady = false;

    /**
     * Points to the process exactly visible to the user
     */
    private static volatile ProcessRecordG visibleProcess = null;

    /**
     * use this only when you are 100% sure the instance has be initialized
     */
    @Nullable
    public static GProcessSupervisorProvider getInstance() {
        // though do not warrant instance not-null,
        // it's value will be assigned in onCreate()
        return instance;
    }

    /**
     * Returns the local binder object inside the supervisor process. Anywhere else it makes a
     * provider call and wraps the returned binder in a proxy, and it may return null.
     */
    public static ProcessSupervisor getSupervisorBinder() {
        // we are in supervisor or any other services,
        // no need for a toss call, return directly
        if (ClientContext.get().isSupervisorProcess()) {
            // No IPC is needed here because the binder object lives in this process's static
            // field.
            return supervisorBinder;
        }

        // or we need a call to establish interactions
        Bundle result = ProviderCalls.callQuietly(
                ClientContext.get().getContext(), AUTHORITY, CHECK_INIT_METHOD, null, null);
        // A null bundle leaves the caller with no supervisor, so callers of this method must
        // handle a null result.
        if (result == null) {
            Logger.warn(TAG, "chkSupervisorInit: null response");
            return null;
        }

        // The key must match the one that call() puts into its result bundle.
        return ProcessSupervisor.Stub.asInterface(BundleCompat.getBinder(result, "GaiaKey@_supervisor_binder_"));
    }

    /**
     * Returns null both when services has not been built yet and when no service is registered
     * under the key.
     */
    public static IBinder getServiceBinder(String key) {
        if (services == null) {
            return null;
        }

        ServiceBinder binder = services.get(key);
        return binder == null ? null : binder.getBinder();
    }


    // ====================================
    // Assist methods for process management
    // ===================================

    /**
     * @param component Component to confirm a start
     */
    public static ProcessRecordG startProcess(ComponentInfo component, int userId) {
        // The process name is derived from the component's own settings, so components of one
        // package can map to different processes.
        String processName = ComponentUtils.getProcessName(component);
        return startProcessLocked(processName, component.packageName, userId);
    }

    /**
     * Starts the process if it is not running yet, holding the write lock of the running data.
     * @param processName process name
     * @param packageName package name
     * @param userId user id
     * @return the running process record, or null if the process could not be started
     *
     */
    public static ProcessRecordG startProcessLocked(String processName, String packageName, int userId) {
        // 0.exec preparations
        LibraryRegistry.getServiceBinder().ensureInitialized();
        // The write lock is held across the whole start, including the stub provider call and the
        // attach. A concurrent start of the same process name and vuid therefore waits, and then
        // finds the live record at the findProcess step.
        Lock writeLock = runningData.getLock().writeLock();
        writeLock.lock();
        try {
            // Both the package setting and the per-user ApplicationInfo are needed; a missing one
            // means the package is not installed, and null is returned.
            PackageSettingG packageSettingG = LibraryRegistry.get().getPackageSetting(packageName);
            ApplicationInfo applicationInfo = LibraryRegistry.get().getApplicationInfo(packageName, 0, userId);
            if (packageSettingG == null || applicationInfo == null) {
                Logger.info(TAG, "startProcessIfNeedLocked: app(%s) not installed!", packageName);
                return null;
            }

            // The first launch is tracked only for user 0. A first launch sends
            // ACTION_PACKAGE_FIRST_LAUNCH to the package, sets the launched flag and persists the
            // registry. A persist failure is only logged and does not stop the start.
            if (userId == 0 && !packageSettingG.isLaunched(userId)) {
                Logger.info(TAG, "startProcessIfNeedLocked: app(%s) first launch", packageName);
                Intent launchIntent = new Intent(Intent.ACTION_PACKAGE_FIRST_LAUNCH
                        , Uri.fromParts("package", packageSettingG.packageName, null));
                launchIntent.setPackage(packageSettingG.packageName);
                // The broadcast uid is computed from appId, while the record below uses
                // applicationInfo.uid.
                launchIntent.putExtra(Intent.EXTRA_UID, GaiaUserHandle.getVuid(userId, packageSettingG.appId));
                launchIntent.putExtra("android.intent.extra.user_handle", userId);
                GuestActivityManager.sendBroadcastAsUser(launchIntent, userId);

                packageSettingG.setLaunched(userId, true);
                try {
                    PackageRegistry.get().persist();
                } catch (IOException e) {
                    Logger.error(TAG, "first launch of " + packageName + " not saved", e);
                }
            }

            // The pair (processName, vuid) identifies a running process. vuid folds the user id
            // into the app uid, so the same app under two users yields two records.
            int vuid = GaiaUserHandle.getVuid(userId, applicationInfo.uid);
            ProcessRecordG record = runningData.findProcess(processName, vuid);
            Logger.verbose(TAG, "startProcessIfNeedLocked find %s vuid(%d)", record, vuid);
            // A live record is returned as is, so repeated starts of a running process cost
            // nothing. A dead or missing record falls through to a fresh start.
            if (record != null) {
                if (record.isAlive()) {
                    return record;
                } else {
                    Logger.info(TAG, "startProcessIfNeedLocked process(%s) dead", record);
                }
            } else {
                Logger.info(TAG, "startProcessIfNeedLocked: process(%s) not found", processName);
            }

            //find a free stub
            boolean treat32bit = packageSettingG.isInstalledInMirror();
            int freeStubCount = runningData.getFreeStubCount(treat32bit);
            // With fewer than 3 free stubs, every guest process of every app is killed and
            // released before a stub is acquired. For example, 2 free stubs wipes all guest
            // processes, then the acquire runs.
            if (freeStubCount < 3) {
                Logger.warn(TAG, "startProcessIfNeedLocked: stub count is not enough, begin to kill app!");
                GProcessSupervisorProvider.killGuestAppsAll();
            }

            // acquireStub returns the stub's vpid, or -1 when no slot is available, in which case
            // the start fails with null.
            int vpid = GProcessSupervisorProvider.acquireStub(treat32bit, vuid, packageName, processName);
            if (vpid == -1) {
                Logger.error(TAG, "startProcessIfNeedLocked: no stub to start process(%s)", processName);
                return null;
            } else {
                Logger.verbose(TAG, "startProcessIfNeedLocked: process(%s) use free stub vpid: %d"
                        , processName, vpid);
            }

            // The primaryCpuAbi field is read through the reflective accessor only on Lollipop and
            // later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Logger.verbose(TAG, "startProcessIfNeedLocked: process(%s) of app(%s) new start"
                        + " primaryCpuAbi: %s", processName, applicationInfo.packageName
                        , ApplicationInfoCAG.L21.primaryCpuAbi().get(applicationInfo));
            } else {
                Logger.verbose(TAG, "startProcessIfNeedLocked: process(%s) of app(%s) new start"
                        , processName, applicationInfo.packageName);
            }

            // real new start a process
            record = new ProcessRecordG(applicationInfo.packageName, processName, vuid, vpid);

            // Mirror support is switched on before the stub provider call, so a mirror vpid's
            // process can be served.
            if (TagUtils.isMirrorVpid(record.vpid)) {
                MirrorController.setEnabled(true);
            }

            // 1.1 ask the stub provider to init the process
            Bundle initExtras = new Bundle();
            // These four values tell the stub process which guest identity to take. The keys must
            // match what the stub provider reads.
            initExtras.putString("GaiaKey@_process_name_", record.processName);
            initExtras.putString("GaiaKey@_package_name_", record.packageName);
            initExtras.putInt("GaiaKey@_vuid_", record.vuid);
            initExtras.putInt("GaiaKey@_vpid_", record.vpid);
            // The authority is derived from the vpid, so each stub slot has its own provider.
            // Calling it makes Android start the hosting stub process if it is not running.
            Bundle result = ProviderCalls.call(
                    ClientContext.get().getContext(), TagUtils.getStubAuthority(record.vpid),
                    "_GAIA|_init_process_", null, initExtras);

            // 1.2 attach the client of the started process
            if (result == null) {
                // When the call fails, the new record is released so it does not linger in
                // RunningData.
                Logger.error(TAG, "call stub provider failed for %s", record);
                releaseProcess(record);
                record = null;
            } else {
                Logger.trace(TAG, "call stub provider returned: %s", result);
                IBinder processBinder = BundleCompat.getBinder(result, "GaiaKey@_process_client_");
                // The non-locking attach is used because this method already holds the write lock.
                // The returned record may differ from the one built above, because attach resolves
                // records by pid and GuestProcessInfo.
                record = attachProcessClient(processBinder);
            }

            if (record == null) {
                Logger.info(TAG, "startProcessIfNeedLocked: newly start failed: %s", processName);
            } else {
                // The package is recorded on whichever record the attach returned.
                record.packages.add(applicationInfo.packageName);
                return record;
            }
        } finally {
            // The unlock sits in finally so that every early return and any exception still
            // releases the write lock.
            writeLock.unlock();
        }
        // Reached only when the attach returned null.
        return null;
    }

    /**
     * Same steps as startProcessLocked, with three differences: it takes no lock, it does not call
     * ensureInitialized, and the first launch goes through
     * GuestActivityManager.sendPackageFirstLaunch without persisting the registry.
     */
    private static ProcessRecordG startProcessUnlocked(String processName, String packageName, int userId) {
        // 0.exec preparations
        PackageSettingG packageSettingG = LibraryRegistry.get().getPackageSetting(packageName);
        ApplicationInfo applicationInfo = LibraryRegistry.get().getApplicationInfo(packageName, 0, userId);
        if (packageSettingG == null || applicationInfo == null) {
            Logger.info(TAG, "startProcessIfNeedLocked: app(%s) not installed!", packageName);
            return null;
        }

        if (userId == 0 && !packageSettingG.isLaunched(userId)) {
            Logger.info(TAG, "startProcessIfNeedLocked: app(%s) first launch", packageName);
            GuestActivityManager.sendPackageFirstLaunch(packageSettingG, userId);

            packageSettingG.setLaunched(userId, true);
        }

        int vuid = GaiaUserHandle.getVuid(userId, applicationInfo.uid);
        ProcessRecordG record = runningData.findProcess(processName, vuid);
        Logger.verbose(TAG, "startProcessIfNeedLocked find %s vuid(%d)", record, vuid);
        if (record != null) {
            if (record.isAlive()) {
                return record;
            } else {
                Logger.info(TAG, "startProcessIfNeedLocked process(%s) dead", record);
            }
        } else {
            Logger.info(TAG, "startProcessIfNeedLocked: process(%s) not found", processName);
        }

        //find a free stub
        boolean treat32bit = packageSettingG.isInstalledInMirror();
        int freeStubCount = runningData.getFreeStubCount(treat32bit);
        if (freeStubCount < 3) {
            Logger.warn(TAG, "startProcessIfNeedLocked: stub count is not enough, begin to kill app!");
            GProcessSupervisorProvider.killGuestAppsAll();
        }

        int vpid = GProcessSupervisorProvider.acquireStub(treat32bit, vuid, packageName, processName);
        if (vpid == -1) {
            Logger.error(TAG, "startProcessIfNeedLocked: no stub to start process(%s)", processName);
            return null;
        } else {
            Logger.verbose(TAG, "startProcessIfNeedLocked: process(%s) use free stub vpid: %d"
                    , processName, vpid);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Logger.verbose(TAG, "startProcessIfNeedLocked: process(%s) of app(%s) new start"
                    + " primaryCpuAbi: %s", processName, applicationInfo.packageName
                    , ApplicationInfoCAG.L21.primaryCpuAbi().get(applicationInfo));
        } else {
            Logger.verbose(TAG, "startProcessIfNeedLocked: process(%s) of app(%s) new start"
                    , processName, applicationInfo.packageName);
        }

        // real new start a process
        record = new ProcessRecordG(applicationInfo.packageName, processName, vuid, vpid);

        if (TagUtils.isMirrorVpid(record.vpid)) {
            MirrorController.setEnabled(true);
        }

        // 1.1 ask the stub provider to init the process
        Bundle initExtras = new Bundle();
        initExtras.putString("GaiaKey@_process_name_", record.processName);
        initExtras.putString("GaiaKey@_package_name_", record.packageName);
        initExtras.putInt("GaiaKey@_vuid_", record.vuid);
        initExtras.putInt("GaiaKey@_vpid_", record.vpid);
        Bundle result = ProviderCalls.call(
                ClientContext.get().getContext(), TagUtils.getStubAuthority(record.vpid),
                "_GAIA|_init_process_", null, initExtras);

        // 1.2 attach the client of the started process
        if (result == null) {
            Logger.error(TAG, "call stub provider failed for %s", record);
            releaseProcess(record);
            record = null;
        } else {
            Logger.trace(TAG, "call stub provider returned: %s", result);
            IBinder processBinder = BundleCompat.getBinder(result, "GaiaKey@_process_client_");
            record = attachProcessClient(processBinder);
        }

        if (record == null) {
            // At this point record is null, so the logged value is always null rather than the
            // process name.
            Logger.info(TAG, "startProcessIfNeedLocked: newly start failed: %s", record);
        } else {
            record.packages.add(applicationInfo.packageName);
            return record;
        }

        return null;
    }

    /**
     * Performs only the stub provider call and the attach for a record that already exists. It
     * returns the attached record, or null after releasing the given record when the call fails.
     */
    private static ProcessRecordG initStubProcess(ProcessRecordG record) {
        if (TagUtils.isMirrorVpid(record.vpid)) {
            MirrorController.setEnabled(true);
        }

        // 1.1 ask the stub provider to init the process
        Bundle initExtras = new Bundle();
        initExtras.putString("GaiaKey@_process_name_", record.processName);
        initExtras.putString("GaiaKey@_package_name_", record.packageName);
        initExtras.putInt("GaiaKey@_vuid_", record.vuid);
        initExtras.putInt("GaiaKey@_vpid_", record.vpid);
        Bundle result = ProviderCalls.call(
                ClientContext.get().getContext(), TagUtils.getStubAuthority(record.vpid),
                "_GAIA|_init_process_", null, initExtras);

        // 1.2 attach the client of the started process
        if (result == null) {
            Logger.error(TAG, "call stub provider failed for %s", record);
            releaseProcess(record);
            record = null;
        } else {
            Logger.trace(TAG, "call stub provider returned: %s", result);
            IBinder processBinder = BundleCompat.getBinder(result, "GaiaKey@_process_client_");
            record = attachProcessClient(processBinder);
        }
        return record;
    }

    /**
     * attaches the process client while holding the write lock of the running data
     */
    private static ProcessRecordG attachProcess(IBinder processBinder) {
        // Entry used by SupervisorBinder.attachClient on binder threads. It wraps
        // attachProcessClient in the write lock.
        Lock writeLock = runningData.getLock().writeLock();
        writeLock.lock();
        try {
            return attachProcessClient(processBinder);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Reads the attaching process's identity over IPC and resolves or creates its record. It links
     * to the binder's death for new records, attaches the client binders, and notifies the client.
     * It returns null on any remote failure.
     */
    private static ProcessRecordG attachProcessClient(final IBinder binder) {
        GuestProcessClient guestClient = GuestProcessClient.Stub.asInterface(binder);

        // Kept at -1 so the error log shows -1 if getProcessId itself throws.
        int pid = -1;
        String processTag = null;
        int vpid;
        String processName;

        // 0.1 get necessary info, that marks an application
        try {
            // Any RemoteException in these three reads aborts the attach with null before any
            // state changes.
            pid = guestClient.getProcessId();
            processName = guestClient.getProcessName();
            processTag = guestClient.getProcessTag();
        } catch (RemoteException e) {
            Logger.error(TAG, "attachProcessClient connect exception for: (%s)%s", pid, processTag);
            return null;
        }

        // 0.2 get client and like
        GuestProcessInfo pi = null;
        ProcessClientStub clientStub = null;
        IInterface appThread = null;
        try {
            // only guest processes have a vpid
            vpid = ClientContext.parseVpid(processTag);
            if (vpid >= 0) {
                // pi can still be null when RunningData has no info for this vpid. That case goes
                // down the non-guest branch below.
                pi = runningData.getProcessInfo(vpid);
                IBinder serviceBinder = guestClient.getServiceBinder();
                clientStub = ProcessClientStub.Stub.asInterface(serviceBinder);
            }

            IBinder clientBinder = guestClient.getClientBinder();
            // On Oreo and later the IApplicationThread stub converts the binder; earlier releases
            // use ApplicationThreadNative. Both are reached through reflective wrappers.
            appThread = (ApiLevels.isAtLeastOreo() ?
                    (IInterface) IApplicationThreadCAG.O26.Stub.asInterface().call(clientBinder) :
                    (IInterface) ApplicationThreadNativeCAG.G.asInterface().call(clientBinder));
        } catch (RemoteException e) {
            Logger.error(TAG, "attachProcessClient connect exception for: (%s)%s", pid, processTag);
            return null;
        }

        // 0.3 if anything went wrong
        if (appThread == null) {
            Logger.error(TAG, "attachProcessClient connect failed for: (%s)%s", pid, processTag);
            return null;
        }

        // 1. get ProcessRecord
        ProcessRecordG record = runningData.getProcessByPid(pid);
        if (record != null && record.getClient() != null && !record.getClientProcessName().equals(processName)) {
            Logger.debug(TAG, "old process has dead: %s", record);
            releaseProcess(record);
            record = null;
        }

        // 2. may create new process
        boolean justCreate = false;
        // Non-guest processes keep SYSTEM_UID, vpid -1 and their tag as process name. An existing
        // record that breaks any of these is replaced.
        if (pi == null) {
            // not a guest process: home, supervisor or helper process
            if (record != null && (record.vuid != Process.SYSTEM_UID
                    || record.vpid != -1
                    || !record.processName.equals(processTag))) {
                Logger.debug(TAG, "system has restart home/supervisor/child process: %s", record);
                releaseProcess(record);
                record = null;
            }

            // 2.2 create it and link death
            String packageName = TagUtils.HOST_PKG;
            // The record's package name depends on the tag prefix; tags matching neither prefix
            // fall back to HOST_PKG.
            if (processTag.startsWith("com.app.hider.master.dual.app.helper32")) {
                packageName = "com.app.hider.master.dual.app.helper32";
            } else if (processTag.startsWith("com.app.hider.master.dual.app.helper64")) {
                packageName = "com.app.hider.master.dual.app.helper64";
            }

            if (record == null) {
                justCreate = true;
                record = new ProcessRecordG(
                        packageName,
                        processTag,
                        Process.SYSTEM_UID,
                        -1);
            }
        } else {
            // A guest record must match the GuestProcessInfo on vuid, vpid and process name, or it
            // is released and rebuilt from that info.
            if (record != null && (record.vuid != pi.vuid
                    || record.vpid != pi.vpid
                    || !record.processName.equals(pi.processName))) {
                Logger.debug(TAG, "old guestProcessRecord conflict with attaching one: %s", record);
                releaseProcess(record);
                record = null;
            }

            // 2.2 create it and link death
            if (record == null) {
                justCreate = true;
                record = new ProcessRecordG(
                        pi.packageName,
                        pi.processName,
                        pi.vuid,
                        pi.vpid);
            }
        }

        // 2.3 to link death of app process
        if (justCreate && !processTag.equals(ClientContext.get().getSupervisorProcessName())) {
            try {
                final ProcessRecordG linkedRecord = record;
                binder.linkToDeath(new IBinder.DeathRecipient() {

                    @Override
                    public void binderDied() {
                        // If unlinkToDeath throws, the error is logged, and the finally block
                        // still runs the death handling for the record.
                        try {
                            // stop watching the dead binder
                            binder.unlinkToDeath(this, 0);
                        } catch (Throwable e) {
                            Logger.info(TAG, "%s unlinkToDeath failed: %s", linkedRecord, e.getMessage());
                        } finally {
                            handleProcessDeath(linkedRecord);
                        }
                    }
                }, 0);
            } catch (RemoteException e) {
                // seldom reach here
                Logger.info(TAG, "attachProcessClient linkToDeath failed: " + e.getMessage(), e);
            }
        }

        if (record == null) {
            return null;
        }

        // 3. attach the client to the record
        boolean needEnterProcess = record.getClient() == null;
        // attach stores the pid, process name and binders on the record. addProcess makes the
        // record findable by pid and name.
        record.attach(pid, processName, guestClient, clientStub, appThread);
        runningData.addProcess(record);
        Logger.verbose(TAG, "attachProcessClient attach %s", record);

        // 4. notify the newly attached client
        if (needEnterProcess) {
            try {
                Logger.verbose(TAG, "attachProcessClient call onProcessAttached: %s", pi);
                // The client receives the supervisor binder and its GuestProcessInfo, which is
                // null for non-guest processes.
                record.getClient().attachProcess(supervisorBinder.asBinder(), pi);

                // if the services are already ready, tell the newly attached process
                if (servicesReady) {
                    record.getClient().onServicesReady();
                }

                // Guests learn of the attach through their service client. A host-main process
                // becomes the target for the dead and shown events.
                if (record.isGuest()) {
                    record.getServiceClient().onProcessAttached(pi);
                } else if (record.isHostMain()) {
                    visibleProcess = record;
                }
            } catch (RemoteException e) {
                // A client that fails any of these calls is released, and the attach reports null.
                Logger.warn(TAG, "attachProcessClient schedule operations failed: " + e.getMessage(), e);
                releaseProcess(record);
                record = null;
            }
        }

        return record;
    }

    /**
     * Runs from the binder death callback. A guest death is reported to the visible process and to
     * GuestActivityManager, and a host-main death clears visibleProcess. Other records are left as
     * they are.
     */
    private static void handleProcessDeath(@NonNull ProcessRecordG record) {
        if (record.isGuest()) {
            // The message text is built from a string resource, using the package name and the
            // process name with the package part removed.
            String messageName = buildProcessMessageName(record, StringRes.string.process_dead_message);
            Bundle arg = buildProcessActionBundle(record, GProcessClient.ProcessAction.dead);

            sendProcessMessage(GProcessSupervisorProvider.visibleProcess, messageName, arg);

            // may be a waiting activity in Guest APP, notice it
            GuestActivityManager.getInstance().onProcessDead(record);
        } else if (record.isHostMain()) {
            GProcessSupervisorProvider.visibleProcess = null;
        }
    }

    /**
     * Marks a record resumed only once; later calls return early.
     */
    public static void resumeProcess(@NonNull ProcessRecordG record) {
        if (record.isResumed()) {
            return;
        }

        record.markResumed();
    }

    /**
     * Only the first call for a record marks it shown and sends a shown event with a null message
     * name to the visible process.
     */
    public static void markProcessShown(@NonNull ProcessRecordG record) {
        if (record.isShown()) {
            return;
        }

        record.markShown();

        String messageName = null;
        Bundle arg = buildProcessActionBundle(record, GProcessClient.ProcessAction.shown);

        sendProcessMessage(visibleProcess, messageName, arg);
    }

    private static int getFreeStubCount(boolean treat32bit) {
        return runningData.getFreeStubCount(treat32bit);
    }

    /**
     * Reserves a stub for the component's process without starting it. It returns -1 when the
     * package is not installed or no stub is free. vuid here comes from appId.
     */
    public static int findFreeStubVpid(ComponentInfo info, int userId) {
        LibraryRegistry.getServiceBinder().ensureInitialized();

        String packageName = info.packageName;
        String processName = ComponentUtils.getProcessName(info);

        // 1. is app installed?
        PackageSettingG packageSettingG = LibraryRegistry.get().getPackageSetting(packageName);
        if (packageSettingG == null) {
            return -1;
        }

        // 2. to find a free stub
        boolean treat32bit = packageSettingG.isInstalledInMirror();
        int vuid = GaiaUserHandle.getVuid(userId, packageSettingG.appId);

        return GProcessSupervisorProvider.acquireStub(treat32bit, vuid, packageName, processName);
    }

    /**
     * All stub bookkeeping lives in RunningData; this wrapper only forwards the arguments.
     */
    private static int acquireStub(boolean treat32bit, int vuid, String packageName, String processName) {
        return runningData.acquireStub(treat32bit, vuid, packageName, processName);
    }

    @SuppressWarnings("JavadocReference")
    private static void releaseProcess(@NonNull ProcessRecordG record) {
        runningData.removeProcess(record);
        record.release();
    }

    /**
     * @param pid pid
     */
    public static void killProcessByPid(int pid) {
        // A pid with no record is killed directly. A known pid goes through killProcessRecord,
        // which also releases the record.
        ProcessRecordG record = runningData.getProcessByPid(pid);
        if (record == null) {
            // not a guest process, kill it
            Process.killProcess(pid);
        } else {
            Logger.info(TAG, "kill process pid: %d", pid);
            killProcessRecord(record);
        }
    }

    public static void killProcessRecord(@NonNull ProcessRecordG record) {
        // A record with no positive pid was never attached. It is returned without killing
        // anything and without being released.
        int pid = record.getPid();
        if (pid <= 0) {
            return;
        }

        // may be a stub record
        if (record.vpid >= 0) {
            if (!TagUtils.isMirrorVpid(record.vpid)) {
                Process.killProcess(pid);
            } else {
                // killProcess needs to be done in Mirror
                MirrorKillProcess.killProcess(pid);
            }
        } else {
            if (record.packageName.equals(TagUtils.HOST_PKG)) {
                Process.killProcess(pid);
            } else {
                // killProcess needs to be done in Mirror
                MirrorKillProcess.killProcess(pid);
            }
        }

        // release resources
        releaseProcess(record);
    }

    /**
     * Does nothing when no record matches the process name and vuid.
     */
    public static void killGuestAppByProcess(String processName, int vuid) {
        Logger.info(TAG, "killGuestAppByProcess(%s) with uid(%d)", processName, vuid);
        ProcessRecordG record = runningData.findProcess(processName, vuid);
        if (record != null) {
            killProcessRecord(record);
        }
    }

    /**
     * Kills every record of the package for that user id, one at a time, through
     * killProcessRecord.
     */
    public static void killGuestAppsByPkg(String packageName, int vuserId) {
        List<ProcessRecordG> records = runningData.findProcessesByPackage(packageName, vuserId);
        Logger.debug(TAG, "killGuestAppsByPkg(%s) with vuserId(%s): %s", packageName, vuserId, records);
        for (ProcessRecordG record : records) {
            killProcessRecord(record);
        }
    }

    private static void killGuestAppsAll() {
        Logger.warn(TAG, "killGuestAppsAll() called");

        // Only guest records are killed, so the host, supervisor and helper records survive.
        List<ProcessRecordG> records = runningData.getProcessList(true);
        for (ProcessRecordG record : records) {
            if (record.isGuest()) {
                killProcessRecord(record);
            }
        }
    }

    @SuppressWarnings("JavadocReference")
    private static void notifyProcessDead(@NonNull ProcessRecordG record) {
        String messageName = buildProcessMessageName(record, StringRes.string.process_dead_message);
        Bundle arg = buildProcessActionBundle(record, GProcessClient.ProcessAction.dead);

        sendProcessMessage(GProcessSupervisorProvider.visibleProcess, messageName, arg);
    }

    /**
     * Notifies the visible process that a guest process was shown.
     */
    @SuppressWarnings("JavadocReference")
    private static void notifyProcessShown(@NonNull ProcessRecordG record) {
        String messageName = null;
        Bundle arg = buildProcessActionBundle(record, GProcessClient.ProcessAction.shown);

        sendProcessMessage(GProcessSupervisorProvider.visibleProcess, messageName, arg);
    }

    private static String buildProcessMessageName(@NonNull ProcessRecordG record, int resId) {
        // String.replace removes every occurrence of the package name. For package a.b, process
        // a.b:remote yields :remote, and the main process a.b yields an empty string.
        return ClientContext.get().getString(resId, record.packageName, record.processName.replace(record.packageName, ""));
    }

    private static Bundle buildProcessActionBundle(@NonNull ProcessRecordG record, GProcessClient.ProcessAction action) {
        Bundle arg = new Bundle();
        // The action goes out as its enum ordinal, so the receiver must decode it with the same
        // constant order. Reordering ProcessAction changes what a number means.
        arg.putInt("action", action.ordinal());
        arg.putInt("vuid", record.vuid);
        arg.putInt("vpid", record.vpid);
        arg.putString("packageName", record.packageName);
        arg.putString("processName", record.processName);
        return arg;
    }

    /**
     * Reads RunningData without taking its lock. The result is true only for a record that exists
     * and is alive.
     */
    private static boolean hasRunningProcess(int vuid, String processName) {
        ProcessRecordG record = runningData.findProcess(processName, vuid);
        return record != null && record.isAlive();
    }

    /**
     * A null target drops the event silently. A RemoteException from the client is logged at debug
     * level and not rethrown.
     */
    private static void sendProcessMessage(@Nullable ProcessRecordG record, String messageName, Bundle arg) {
        if (record == null) {
            return;
        }

        try {
            record.getClient().dispatchEvent(messageName, arg);
        } catch (RemoteException e) {
            Logger.debug(TAG, "notifyGProcessClientMessage client(%s) failed: %s, %s", record, messageName, arg);
        }
    }

    /**********************************
     * Start GProcessSupervisorService
     **********************************/
    @Override
    public boolean onCreate() {
        // instance is assigned before initialization, so getInstance works even when
        // initialization fails.
        instance = this;
        if (!initialized) {
            synchronized (GProcessSupervisorProvider.class) {
                // The second check inside the class lock stops two threads from both running
                // initLocked. initialized is set even after a failure, which is swallowed.
                if (!initialized) {
                    try {
                        initLocked();
                    } catch (Throwable e) {
                        // init errors are ignored here
                    }
                    initialized = true;
                }
            }
        }
        return true;
    }

    /**
     * Same once-only initialization as onCreate, for callers that do not go through the provider's
     * creation.
     */
    private static void initIfNeeded() {
        if (initialized) {
            return;
        }

        synchronized (GProcessSupervisorProvider.class) {
            if (initialized) {
                return;
            }

            try {
                initLocked();
            } catch (Throwable e) {
                // init errors are ignored here
            }
            initialized = true;
        }
    }

    private static void initLocked() {
        Logger.debug(TAG, "initLocked()");
        // The map is created first because registerService writes to it.
        services = new ServiceMap<>();

        // register services
        registerService(BootstrapService.get());
        // Bootstrap and PreInit services are registered before ClientContext basic data and
        // RunningData are set up. A failure in that setup is reported, and the remaining services
        // are still registered.
        registerService(PreInitService.get());
        try {
            ClientContext.get();
            ClientContext.initBasicData();
            runningData.init();
        } catch (Throwable e) {
            Logger.warn(TAG, "basic data init failed: " + e.getMessage(), e);
            CrashReporter.get().report(e, TagUtils.HOST_PKG + ClientContext.SUPERVISOR_SUFFIX, "supervisor", "SUPERVISOR_INIT_DATA", null);
        }
        registerService(BaseSystemService.get());
        registerService(GuestSystemService.get());
        registerService(ExtensionService.get());
        registerService(GaiaUserManagerService.getUserService());
        registerService(LibraryRegistry.getServiceBinder());
        registerService(GuestActivityManager.getServiceWrapper());
        // The job scheduler service is registered only where ApiLevels reports support.
        if (ApiLevels.supportsJobScheduler()) {
            registerService(GaiaJobSchedulerService.get());
        }
        registerService(GaiaAppManagerService.getAppService());
        registerService(GaiaAccountManagerService.get());
        registerService(GaiaContentService.get());

        // initialize the services in the background
        AsyncExecutors.get().getBackgroundExecutor().execute(() -> {
            // Service initialization runs off the calling thread so provider creation returns
            // quickly. Until it finishes, callers can hold the supervisor binder while
            // servicesReady is still false.
            initServices();
        });

        // 3. start the host supervisor daemon
        try {
            // The host daemon starts after all services are registered. A failure is reported
            // against the current process name and does not undo the registrations.
            StartupCompat.prepare();
            HostSupervisorDaemonService.start(ClientContext.get().getContext());
        } catch (Throwable e) {
            CrashReporter.get().report(e, ClientContext.get().getCurrentProcessName(), "supervisor", "SUPERVISOR_INIT_SERVICES_AFTER", null);
        }
    }

    /**
     * Calls ensureInitialized on every registered service and logs the elapsed time. It then tells
     * every process with a client that services are ready.
     */
    private static void initServices() {
        Logger.debug(TAG, "initServices()");

        long time = System.currentTimeMillis();
        for (ServiceBinder binder : services.values()) {
            binder.ensureInitialized();
        }
        Logger.verbose(TAG, "initServices() finished in %s(ms)", System.currentTimeMillis() - time);

        // let existed processes know gaia supervisor is ready, use read lock here
        Lock readLock = runningData.getLock().readLock();
        // The read lock is enough because the process list is only read here. Holding it while
        // setting servicesReady keeps attaches under the write lock from slipping between the flag
        // and the loop.
        readLock.lock();
        try {
            servicesReady = true;

            List<ProcessRecordG> records = runningData.getProcessList(false);
            for (ProcessRecordG record : records) {
                if (record.getClient() != null) {
                    try {
                        // A failing client is skipped so the others are still notified.
                        record.getClient().onServicesReady();
                        Logger.verbose(TAG, "notice process(%s) GServicesReady", record.processName);
                    } catch (Throwable e) {
                        // ignore
                    }
                }
            }
        } finally {
            readLock.unlock();
        }
    }

    private static void registerService(ServiceBinder binder) {
        // A duplicate name overwrites the earlier binder in the map.
        services.put(binder.getName(), binder);
    }

    @SuppressWarnings("UnusedParameters")
    @Nullable
    @Override
    public Bundle call(@NonNull String method, @Nullable String arg, @Nullable Bundle extras) {
        // Every method gets a bundle back. Only checkInit fills it with the supervisor binder; any
        // other method gets an empty bundle.
        Bundle result = new Bundle();

        if (CHECK_INIT_METHOD.equals(method)) {
            BundleCompat.putBinder(result, "GaiaKey@_supervisor_binder_", supervisorBinder);
        }

        Logger.trace(TAG, "call return bundle: %s", result);
        return result;
    }

    private static void setupStubs() {
    }

    private static void setupAppHooks() {
    }

    private static void setupPackageHooks() {
    }

    @SuppressWarnings({"unused", "JavadocReference"})
    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @SuppressWarnings("unused")
    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @SuppressWarnings({"unused", "JavadocReference"})
    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @SuppressWarnings({"unused", "JavadocReference"})
    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        return null;
    }

    @SuppressWarnings({"unused", "JavadocReference"})
    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    /**
     * The binder handed to every attached process. Each method forwards to a static method of the
     * provider and runs on a binder thread.
     */
    public static final class SupervisorBinder extends ProcessSupervisor.Stub {
        private final String token;

        @SuppressWarnings("JavadocReference")
        SupervisorBinder(String binderToken) {
            super();
            this.token = binderToken;
        }

        @Override
        public final void attachClient(IBinder binder) {
            // Goes through attachProcess so the write lock is held. The resulting record is not
            // returned to the caller.
            attachProcess(binder);
        }

        @Override
        public final String getToken() {
            return token;
        }

        @Override
        public final IBinder getService(String key) {
            return getServiceBinder(key);
        }

        @Override
        public final boolean isProcessRunning(int vuid, String processName) {
            // True only when RunningData holds a record for the name and vuid that is still alive.
            return hasRunningProcess(vuid, processName);
        }

        @Override
        public final void killProcess(int pid) {
            // Unknown pids are killed directly; known ones are also released from RunningData.
            killProcessByPid(pid);
        }
    }

    /**
     * request to kill one process
     */
    private static class MirrorKillProcess extends MirrorRunnable {

        /**
         * Rebuilds the request from a parcel; createFromParcel delegates to the parcel
         * constructor.
         */
        public static final Parcelable.Creator<MirrorKillProcess> CREATOR = new Parcelable.Creator<MirrorKillProcess>() {
            @Override
            public MirrorKillProcess createFromParcel(Parcel source) {
                return new MirrorKillProcess(source);
            }

            @Override
            public MirrorKillProcess[] newArray(int size) {
                return new MirrorKillProcess[size];
            }
        };

        private int pid;

        /**
         * Builds a request carrying the pid and starts it; onMirrorRun is where the kill itself
         * happens.
         */
        private static void killProcess(int pid) {
            MirrorKillProcess kill = new MirrorKillProcess();
            kill.pid = pid;
            kill.start(true);
        }

        @Override
        protected void onMirrorRun() {
            Process.killProcess(pid);
        }

        private MirrorKillProcess() {
            // dummy
        }

        private MirrorKillProcess(Parcel source) {
            // The base state is read before the pid, matching writeToParcel's order; both sides
            // must keep the same sequence.
            super(source);
            pid = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(pid);
        }
    }
}
