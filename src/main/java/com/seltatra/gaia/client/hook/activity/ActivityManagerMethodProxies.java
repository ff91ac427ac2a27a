/*
 * Intercepts activity-manager calls and sends those that concern guest components to the
 * container's IGuestActivityManager, letting the rest reach the platform. Most hooks extend
 * GuestCall, whose invoke asks the subclass's call only inside a guest process and runs the real
 * method when call answers PASS. A hook may also rewrite args before passing, which then reach the
 * platform changed. Guest involvement is decided by resolving an intent, package or authority in
 * LibraryRegistry for the current virtual user, or by asking the service whether a token is one of
 * its service tokens.
 */
package com.seltatra.gaia.client.hook.activity;

import android.app.ActivityManager;
import android.app.ContentProviderHolder;
import android.app.IServiceConnection;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProviderNative;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Process;
import android.os.RemoteException;

import com.seltatra.gaia.client.ClientContext;
import com.seltatra.gaia.client.GProcessClient;
import com.seltatra.gaia.client.hook.proxy.MethodHook;
import com.seltatra.gaia.client.hook.proxy.NamedMethodHook;
import com.seltatra.gaia.client.stub.IGuestServiceConnection;
import com.seltatra.gaia.naked.compat.android.app.PendingIntentCompat2;
import com.seltatra.gaia.remote.GuestProcessInfo;
import com.seltatra.gaia.server.ipc.IGuestActivityManager;
import com.seltatra.gaia.server.pm.LibraryRegistry;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The method hooks of the activity manager, declared as nested MethodHook classes and added by the holder
 * that names this class in its HookMethods annotation.
 */
final class ActivityManagerMethodProxies {

    /** What GuestCall.call answers for a call that is no guest's. */
    private static final Object PASS = new Object();

    /**
     * Never instantiated; it only groups the nested hook classes.
     */
    private ActivityManagerMethodProxies() {
    }

    /**
     * IActivityManager.startActivity(caller, callingPackage, intent, resolvedType, resultTo, resultWho,
     * requestCode, flags, profilerInfo, options) goes to the container's "activity" service.
     */
    static final class StartActivity extends NamedMethodHook {
        /**
         * Unlike GuestCall, this makes no guest-process check and never calls the platform method;
         * every startActivity is answered by the container.
         */
        @Override
        public Object invoke(Object receiver, Method method, Object... args) throws Throwable {
            IGuestActivityManager am = GProcessClient.getInstance().getActivityManager();
            // Argument indices follow the signature above: intent 2, resultTo 4, resultWho 5,
            // requestCode 6, options 9.
            return am.startActivityWithResult((Intent) args[2], (IBinder) args[4], (String) args[5],
                    (int) args[6], (Bundle) args[9], ClientContext.get().getVirtualUserId());
        }

        @Override
        public String getMethodName() {
            return "startActivity";
        }
    }

    /**
     * A guest process's call goes to the container's "activity" service; a call made outside a
     * guest process, or one that call answers with PASS, goes on to the platform unchanged.
     */
    private abstract static class GuestCall extends MethodHook {
        GuestCall(String name) {
            super(name);
        }

        @Override
        public Object invoke(Object receiver, Method method, Object... args) throws Throwable {
            // Outside a guest process the container is never asked.
            if (ClientContext.get().isGuestProcess()) {
                Object result = call(GProcessClient.getInstance().getActivityManager(), args);
                // This compares identity with the sentinel, so a null result still counts as a
                // final answer and the platform is skipped. The void-style hooks rely on this.
                if (result != PASS) {
                    return result;
                }
            }
            // Receives the same args array that call saw, including any element call replaced.
            return method.invoke(receiver, args);
        }

        /**
         * Implementations return PASS to hand the call to the platform.
         */
        abstract Object call(IGuestActivityManager am, Object[] args) throws RemoteException;
    }

    private static int userId() {
        return ClientContext.get().getVirtualUserId();
    }

    private static boolean isGuestService(Intent intent) {
        // A non-null resolution for the virtual user means the intent targets a guest service.
        return LibraryRegistry.get().resolveService(intent, intent.getType(), 0, userId()) != null;
    }

    private static boolean isGuestPackage(String packageName) {
        // A package counts as a guest's when LibraryRegistry has application info for it under the
        // current virtual user.
        return LibraryRegistry.get().getApplicationInfo(packageName, 0, userId()) != null;
    }

    /**
     * The platform's connection as the "activity" service tells it, one per connection binder,
     * so that an unbind finds the records of its binds.
     */
    private static final class GuestConnection extends IGuestServiceConnection.Stub {
        /**
         * Keyed by the connection's binder, so repeated binds with one connection share one
         * GuestConnection. An entry leaves the map only through remove, which UnbindService calls.
         */
        private static final Map<IBinder, GuestConnection> CONNECTIONS = new HashMap<>();

        private final IServiceConnection connection;

        private GuestConnection(IServiceConnection connection) {
            this.connection = connection;
        }

        /**
         * Synchronized on the class, so concurrent binds and unbinds do not corrupt the HashMap.
         */
        static synchronized GuestConnection get(IServiceConnection connection) {
            GuestConnection guest = CONNECTIONS.get(connection.asBinder());
            if (guest == null) {
                guest = new GuestConnection(connection);
                // Example: the first bind with a connection creates and stores a wrapper, and a
                // later bind with it returns that same wrapper.
                CONNECTIONS.put(connection.asBinder(), guest);
            }
            return guest;
        }

        static synchronized GuestConnection remove(IServiceConnection connection) {
            // Returns null for a connection that never went through get.
            return CONNECTIONS.remove(connection.asBinder());
        }

        @Override
        public void connected(ComponentName name, IBinder service, boolean dead) throws RemoteException {
            // Forwards the container's connected callback to the platform connection the guest
            // passed in.
            connection.connected(name, service, dead);
        }
    }

    /** startService(caller, service, resolvedType, requireForeground, callingPackage, featureId, userId). */
    static final class StartService extends GuestCall {
        StartService() {
            super("startService");
        }

        @Override
        Object call(IGuestActivityManager am, Object[] args) throws RemoteException {
            Intent intent = (Intent) args[1];
            // An intent that resolves to a guest service is started by the container; any other
            // intent reaches the platform.
            return isGuestService(intent) ? am.startGuestService(GProcessClient.getInstance(), intent, userId()) : PASS;
        }
    }

    /** stopService(caller, service, resolvedType, userId). */
    static final class StopService extends GuestCall {
        StopService() {
            super("stopService");
        }

        @Override
        Object call(IGuestActivityManager am, Object[] args) throws RemoteException {
            Intent intent = (Intent) args[1];
            return isGuestService(intent) ? am.stopGuestService(GProcessClient.getInstance(), intent, userId()) : PASS;
        }
    }

    /** stopServiceToken(className, token, startId). */
    static final class StopServiceToken extends GuestCall {
        StopServiceToken() {
            super("stopServiceToken");
        }

        @Override
        Object call(IGuestActivityManager am, Object[] args) throws RemoteException {
            IBinder token = (IBinder) args[1];
            // Only tokens the container issued are handled; others reach the platform.
            return am.isServiceToken(token)
                    ? am.stopGuestServiceToken((ComponentName) args[0], token, (int) args[2], userId()) : PASS;
        }
    }

    /**
     * bindService(caller, token, service, resolvedType, connection, flags, callingPackage, userId);
     * bindServiceInstance has instanceName before callingPackage.
     */
    static class BindService extends GuestCall {
        BindService() {
            this("bindService");
        }

        BindService(String name) {
            super(name);
        }

        @Override
        Object call(IGuestActivityManager am, Object[] args) throws RemoteException {
            Intent intent = (Intent) args[2];
            if (!isGuestService(intent)) {
                return PASS;
            }
            // The wrapper is created or reused before the bind, which lets a later unbind find it.
            // args[5] is a boxed long, and narrowing to int keeps its low 32 bits.
            return am.bindGuestService(GProcessClient.getInstance(), (IBinder) args[1], intent,
                    GuestConnection.get((IServiceConnection) args[4]), (int) (long) args[5], userId());
        }
    }

    /**
     * Inherits call unchanged; the indices it reads (token 1, intent 2, connection 4, flags 5) all
     * come before instanceName.
     */
    static final class BindServiceInstance extends BindService {
        BindServiceInstance() {
            super("bindServiceInstance");
        }
    }

    /** unbindService(connection): a connection never bound to a guest service is the platform's. */
    static final class UnbindService extends GuestCall {
        UnbindService() {
            super("unbindService");
        }

        @Override
        Object call(IGuestActivityManager am, Object[] args) throws RemoteException {
            // Removing before the call means a second unbind of the same connection finds nothing
            // and reaches the platform.
            GuestConnection connection = GuestConnection.remove((IServiceConnection) args[0]);
            return connection == null ? PASS : am.unbindGuestService(connection);
        }
    }

    /** publishService(token, intent, service). */
    static final class PublishService extends GuestCall {
        PublishService() {
            super("publishService");
        }

        @Override
        Object call(IGuestActivityManager am, Object[] args) throws RemoteException {
            IBinder token = (IBinder) args[0];
            if (!am.isServiceToken(token)) {
                return PASS;
            }
            // Returning null rather than PASS ends the call here, so the platform never sees a
            // container token.
            am.publishService(token, (Intent) args[1], (IBinder) args[2]);
            return null;
        }
    }

    /** unbindFinished(token, intent, doRebind). */
    static final class UnbindFinished extends GuestCall {
        UnbindFinished() {
            super("unbindFinished");
        }

        @Override
        Object call(IGuestActivityManager am, Object[] args) throws RemoteException {
            IBinder token = (IBinder) args[0];
            if (!am.isServiceToken(token)) {
                return PASS;
            }
            // Handled like PublishService: a container token is consumed, and null skips the
            // platform.
            am.unbindFinished(token, (Intent) args[1], (boolean) args[2]);
            return null;
        }
    }

    /** serviceDoneExecuting(token, type, startId, res, intent). */
    static final class ServiceDoneExecuting extends GuestCall {
        ServiceDoneExecuting() {
            super("serviceDoneExecuting");
        }

        @Override
        Object call(IGuestActivityManager am, Object[] args) throws RemoteException {
            IBinder token = (IBinder) args[0];
            if (!am.isServiceToken(token)) {
                return PASS;
            }
            // Only token, type, startId and res are passed on.
            am.serviceDoneExecuting(token, (int) args[1], (int) args[2], (int) args[3]);
            return null;
        }
    }

    /** setServiceForeground(className, token, id, notification, flags, foregroundServiceType). */
    static final class SetServiceForeground extends GuestCall {
        SetServiceForeground() {
            super("setServiceForeground");
        }

        @Override
        Object call(IGuestActivityManager am, Object[] args) throws RemoteException {
            IBinder token = (IBinder) args[1];
            if (!am.isServiceToken(token)) {
                return PASS;
            }
            // Example: flags 1 (STOP_FOREGROUND_REMOVE) gives true, and flags 0 gives false.
            am.setServiceForeground((ComponentName) args[0], token, (int) args[2], (Notification) args[3],
                    ((int) args[4] & Service.STOP_FOREGROUND_REMOVE) != 0, userId());
            return null;
        }
    }

    /** peekService(service, resolvedType, callingPackage). */
    static final class PeekService extends GuestCall {
        PeekService() {
            super("peekService");
        }

        @Override
        Object call(IGuestActivityManager am, Object[] args) throws RemoteException {
            Intent intent = (Intent) args[0];
            // Non-guest intents are peeked by the platform.
            return isGuestService(intent) ? am.peekService(intent, userId()) : PASS;
        }
    }

    /**
     * broadcastIntentWithFeature(caller, featureId, intent, resolvedType, resultTo, resultCode, resultData,
     * map, requiredPermissions, excludedPermissions, excludedPackages, appOp, options, serialized, sticky,
     * userId): the host intent the container makes of the guest's goes to the platform in its place.
     */
    static final class BroadcastIntentWithFeature extends GuestCall {
        BroadcastIntentWithFeature() {
            super("broadcastIntentWithFeature");
        }

        @Override
        Object call(IGuestActivityManager am, Object[] args) throws RemoteException {
            // The sender is described by this process's guest info: its virtual uid, the real pid
            // and the guest package name.
            GuestProcessInfo info = GProcessClient.getInstance().getProcessInfo();
            Intent hostIntent = am.broadcastIntentLocked((Intent) args[2], null, info.vuid, Process.myPid(),
                    info.packageName);
            // When the container returns no host intent, the guest is told BROADCAST_SUCCESS and
            // the platform is not called.
            if (hostIntent == null) {
                return ActivityManager.BROADCAST_SUCCESS;
            }
            // Replacing args[2] before PASS makes the platform broadcast the host intent in place
            // of the guest's.
            args[2] = hostIntent;
            return PASS;
        }
    }

    /**
     * getIntentSenderWithFeature(type, packageName, featureId, token, resultWho, requestCode, intents,
     * resolvedTypes, flags, options, userId): the target of the host PendingIntent the container makes.
     */
    static final class GetIntentSenderWithFeature extends GuestCall {
        GetIntentSenderWithFeature() {
            super("getIntentSenderWithFeature");
        }

        @Override
        Object call(IGuestActivityManager am, Object[] args) throws RemoteException {
            // Indices: type 0, packageName 1, requestCode 5, intents 6, resolvedTypes 7, flags 8,
            // options 9. The virtual uid replaces the caller's.
            PendingIntent pendingIntent = am.getIntentSender((int) args[0], ClientContext.get().getVirtualUid(),
                    (String) args[1], null, (int) args[5], (Intent[]) args[6], (String[]) args[7], (int) args[8],
                    (Bundle) args[9]);
            // A null PendingIntent lets the platform create one; otherwise the inner target is
            // returned, which is what the binder call itself returns.
            return pendingIntent == null ? PASS : PendingIntentCompat2.Util.getMTarget(pendingIntent);
        }
    }

    /**
     * getInfoForIntentSender(sender), which android-all 15 has in place of getPackageForIntentSender and
     * getUidForIntentSender: a guest's PendingIntent names the guest as its creator.
     */
    static final class GetInfoForIntentSender extends MethodHook {
        GetInfoForIntentSender() {
            super("getInfoForIntentSender");
        }

        @Override
        public Object replaceResult(Object receiver, Method method, Object... args) throws Throwable {
            // The platform is asked first in every process; its answer supplies the immutability
            // and sender type.
            ActivityManager.PendingIntentInfo info = (ActivityManager.PendingIntentInfo) method.invoke(receiver, args);
            if (!ClientContext.get().isGuestProcess()) {
                return info;
            }
            IGuestActivityManager am = GProcessClient.getInstance().getActivityManager();
            IBinder sender = ((IInterface) args[0]).asBinder();
            String packageName = am.getPendingIntentPackage(sender);
            // When the container knows the sender, its package and uid replace the platform's;
            // otherwise the platform's info is returned.
            return packageName == null ? info : new ActivityManager.PendingIntentInfo(packageName,
                    am.getPendingIntentUid(sender), info.isImmutable(), info.getIntentSenderType());
        }
    }

    /**
     * getContentProvider(caller, callingPackage, name, userId, stable): the guest provider's binder in the
     * holder the platform's caller reads; the container keeps no connection to release.
     */
    static final class GetContentProvider extends GuestCall {
        GetContentProvider() {
            super("getContentProvider");
        }

        @Override
        Object call(IGuestActivityManager am, Object[] args) throws RemoteException {
            // args[2] is the authority; an authority with no guest provider goes to the platform.
            ProviderInfo info = LibraryRegistry.get().resolveContentProvider((String) args[2], userId());
            if (info == null) {
                return PASS;
            }
            IBinder provider = am.acquireProviderClient(Process.myPid(), info);
            if (provider == null) {
                // For a guest authority, a null binder returns null directly and the platform is
                // not tried.
                return null;
            }
            ContentProviderHolder holder = new ContentProviderHolder(info);
            holder.provider = ContentProviderNative.asInterface(provider);
            // Tells the caller there is nothing to release for this holder.
            holder.noReleaseNeeded = true;
            return holder;
        }
    }

    /** getRunningAppProcesses(): the guest processes. */
    static final class GetRunningAppProcesses extends GuestCall {
        GetRunningAppProcesses() {
            super("getRunningAppProcesses");
        }

        @Override
        Object call(IGuestActivityManager am, Object[] args) throws RemoteException {
            // With no resolution step, every call in a guest process is answered by the container.
            return am.getRunningAppProcesses();
        }
    }

    /** getServices(maxNum, flags): the services of the guest's user. */
    static final class GetServices extends GuestCall {
        GetServices() {
            super("getServices");
        }

        @Override
        Object call(IGuestActivityManager am, Object[] args) throws RemoteException {
            // The container's result is unwrapped with getList, and that list is returned.
            return am.getRunningServices((int) args[0], (int) args[1], userId()).getList();
        }
    }

    /** forceStopPackage(packageName, userId). */
    static final class ForceStopPackage extends GuestCall {
        ForceStopPackage() {
            super("forceStopPackage");
        }

        @Override
        Object call(IGuestActivityManager am, Object[] args) throws RemoteException {
            String packageName = (String) args[0];
            if (!isGuestPackage(packageName)) {
                return PASS;
            }
            // The stop is done under the virtual uid rather than the userId the caller passed.
            am.forceStopPackage(packageName, ClientContext.get().getVirtualUid());
            return null;
        }
    }

    /** killBackgroundProcesses(packageName, userId). */
    static final class KillBackgroundProcesses extends GuestCall {
        KillBackgroundProcesses() {
            super("killBackgroundProcesses");
        }

        @Override
        Object call(IGuestActivityManager am, Object[] args) throws RemoteException {
            String packageName = (String) args[0];
            if (!isGuestPackage(packageName)) {
                return PASS;
            }
            // Like ForceStopPackage, this acts only on a guest package and uses the virtual uid.
            am.killPackageProcesses(packageName, ClientContext.get().getVirtualUid());
            return null;
        }
    }
}
