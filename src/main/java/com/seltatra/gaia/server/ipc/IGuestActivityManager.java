/*
 * Declares the binder contract a guest process uses to reach the supervisor's activity service. It
 * covers process lookups by pid, activity starts and lifecycle reports keyed by IBinder tokens,
 * guest service start, bind and stop, provider access, broadcasts, pending intents and badger
 * updates. Because it extends IInterface, an implementation also exposes asBinder(). Every method
 * declares RemoteException, so any call can fail when the binder transaction fails, and callers
 * must handle that rather than assume a result.
 */
package com.seltatra.gaia.server.ipc;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.seltatra.gaia.client.stub.IGuestIntentReceiver;
import com.seltatra.gaia.client.stub.IGuestServiceConnection;
import com.seltatra.gaia.os.ParceledListSliceG;
import com.seltatra.gaia.remote.BadgerInfo;
import com.seltatra.gaia.remote.GaiaTaskInfo;
import com.seltatra.gaia.remote.GuestProcessInfo;

import java.util.List;

/**
 * The "activity" service of the supervisor as guests see it. The service side is
 * {@link ActivityManagerStub}; other processes reach it through {@link ActivityManagerStub#asInterface}.
 */
public interface IGuestActivityManager extends IInterface {
    /**
     * These process queries take a target pid supplied by the caller and answer for that process,
     * not for the caller.
     */
    boolean isProcessAlive(int targetPid) throws RemoteException;
    int getProcessVpid(int targetPid) throws RemoteException;
    String getProcessName(int targetPid) throws RemoteException;
    String getProcessPackage(int targetPid) throws RemoteException;
    List<String> getProcessPackages(int targetPid) throws RemoteException;
    GuestProcessInfo getProcessInfo(int targetPid) throws RemoteException;
    /**
     * Registers a guest process by package, process name and vuid. The meaning of the returned int
     * is set by the service side.
     */
    int initGuestProcess(String pkgName, String processName, int vuid) throws RemoteException;
    List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() throws RemoteException;
    /**
     * Both calls name their target by package plus vuid, so the same package can be handled
     * separately under different vuid values.
     */
    void forceStopPackage(String pkgName, int vuid) throws RemoteException;
    void killPackageProcesses(String pkgName, int vuid) throws RemoteException;
    void sendServiceIntent(IBinder appIBinder, Intent intent) throws RemoteException;
    /**
     * Each start method reports its outcome as an int and takes a vuserId that selects which guest
     * user the intent is resolved for.
     */
    int startActivity(Intent targetIntent, IBinder clientIBinder, IBinder resultTo, Bundle bundle, int vuserId) throws RemoteException;
    int resolveActivityIntent(Intent intent, int vuserId) throws RemoteException;
    int startActivityWithResult(Intent targetIntent, IBinder resultTo, String resultWho, int requestCode, Bundle options, int vuserId) throws RemoteException;
    int startActivities(Intent[] intents, String[] resolvedTypes, IBinder clientToken, Bundle opts, int vuserId) throws RemoteException;
    /**
     * Lifecycle reports and the record queries that follow identify an activity by its IBinder
     * token rather than by component or pid.
     */
    void recordActivityIntent(String uuid, IBinder token, int taskId, Intent intent) throws RemoteException;
    void activityPaused(IBinder token) throws RemoteException;
    void activityResumed(IBinder token) throws RemoteException;
    void activityStopped(IBinder token, int id) throws RemoteException;
    void activityDestroyed(IBinder token) throws RemoteException;
    void activityFinishing(IBinder token) throws RemoteException;
    boolean hasActivityRecord(IBinder token) throws RemoteException;
    GaiaTaskInfo getTaskInfo(int taskId) throws RemoteException;
    int getActivityTaskId(IBinder token) throws RemoteException;
    String getActivityPackageName(IBinder token) throws RemoteException;
    ComponentName getActivityComponent(IBinder token) throws RemoteException;
    String getActivityProcessName(IBinder token) throws RemoteException;
    ComponentName getCallingActivity(IBinder token) throws RemoteException;
    /**
     * Guest service calls pass the caller as an IBinder plus a vuserId. Unbinding is keyed only by
     * the IGuestServiceConnection that was given to bindGuestService.
     */
    boolean isServiceToken(IBinder serviceToken) throws RemoteException;
    Intent createServiceShellIntent(Intent guestIntent, int vuserId) throws RemoteException;
    ComponentName startGuestService(IBinder who, Intent serviceIntent, int vuserId) throws RemoteException;
    int stopGuestService(IBinder who, Intent serviceIntent, int vuserId) throws RemoteException;
    boolean stopGuestServiceToken(ComponentName name, IBinder token, int startId, int vuserId) throws RemoteException;
    int bindGuestService(IBinder who, IBinder token, Intent serviceIntent, IGuestServiceConnection connection, int intFlags, int vuserId) throws RemoteException;
    boolean unbindGuestService(IGuestServiceConnection connection) throws RemoteException;
    void unbindFinished(IBinder who, Intent intent, boolean rebind) throws RemoteException;
    void serviceDoneExecuting(IBinder which, int type, int startId, int result) throws RemoteException;
    void publishService(IBinder token, Intent intent, IBinder service) throws RemoteException;
    IBinder peekService(Intent serviceIntent, int vuserId) throws RemoteException;
    /**
     * Unlike getRunningAppProcesses, this returns a ParceledListSliceG and is limited by maxNum
     * and scoped by vuserId.
     */
    ParceledListSliceG<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum, int flags, int vuserId) throws RemoteException;
    void setServiceForeground(ComponentName className, IBinder token, int id, Notification notification, boolean removeNotification, int vuserId) throws RemoteException;
    /**
     * Looks up a provider binder for the given pid and ProviderInfo.
     */
    IBinder acquireProviderClient(int pid, ProviderInfo providerInfo) throws RemoteException;
    /**
     * The caller's pid and package name are passed as arguments here, not derived from the binder
     * call.
     */
    Intent broadcastIntentLocked(Intent intent, IGuestIntentReceiver receiver, int vuid, int callingPid, String callingPkgName) throws RemoteException;
    PendingIntent getIntentSender(int type, int vuid, String packageName, String resolvedType, int requestCode, Intent[] intents, String[] resolvedTypes, int flags, Bundle options) throws RemoteException;
    /**
     * Pending intent records are keyed by an IBinder. The query methods below and
     * removePendingIntent take that same binder.
     */
    void addPendingIntent(IBinder binder, Intent capturedIntent, String resolvedType, IBinder resultTo, String resultWho, int requestCode, int flagsMask, int flagsValues, Bundle options) throws RemoteException;
    void removePendingIntent(IBinder binder) throws RemoteException;
    boolean isPendingIntentImplicit(IBinder binder) throws RemoteException;
    String getPendingIntentPackage(IBinder binder) throws RemoteException;
    int getPendingIntentUid(IBinder binder) throws RemoteException;
    void onGuestAppBound() throws RemoteException;
    /**
     * Badger updates arrive as BadgerInfo. The listener is registered as a raw IBinder.
     */
    void notifyBadgerChange(BadgerInfo badgerInfo) throws RemoteException;
    void setBadgerListener(IBinder listener) throws RemoteException;
}
