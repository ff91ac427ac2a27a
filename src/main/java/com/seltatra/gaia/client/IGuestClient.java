/*
 * Adds thirteen binder calls to the process-client calls and marshals them by hand.
 * Stub.onTransact decodes codes 9 to 21 and passes any other code to GuestProcessClient.Stub, so
 * one binder object answers both interfaces under one descriptor. Proxy writes each code's
 * arguments in the order onTransact reads them, and forwards the inherited calls to a
 * GuestProcessClient proxy over the same remote binder. Nullable Parcelables travel as a 0 or 1
 * presence int followed by the object. Every call except onServicesReady is two-way and reads the
 * reply's exception before any result.
 */
package com.seltatra.gaia.client;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.seltatra.gaia.remote.GuestProcessInfo;
import com.seltatra.gaia.remote.PendingResultData;

/**
 * The calls the supervisor and the activity manager make on a process's client
 * (ProcessRecordG.getClient()). It extends the process client of GuestProcessClient and travels
 * over the same binder: the object a process hands out on "_GAIA|_init_process_" is an
 * IGuestClient.Stub, so a record can turn the GuestProcessClient it attached into an IGuestClient
 * with IGuestClient.Stub.asInterface(guestClient.asBinder()). The attach and message calls are the
 * inherited attachProcess and dispatchEvent.
 */
public interface IGuestClient extends GuestProcessClient {

    /**
     * One-way: the proxy sends it with FLAG_ONEWAY and no reply parcel, so the caller neither
     * waits nor sees an exception.
     */
    void onServicesReady() throws RemoteException;

    /**
     * Code 10. The intent may be null and is sent behind a presence flag.
     */
    void deliverIntent(Intent intent) throws RemoteException;

    /**
     * Code 11. The int result is read from the reply only after its exception check passes.
     */
    int startActivity(Intent intent, IBinder resultTo, String resultWho, int requestCode, Bundle options)
            throws RemoteException;

    /**
     * Code 12. The arrays are sent with typed-array and string-array encoding, so a null array
     * arrives as null.
     */
    int startActivities(Intent[] intents, String[] resolvedTypes, IBinder resultTo, Bundle options)
            throws RemoteException;

    /**
     * Code 13. The token identifies the activity in the receiving process.
     */
    void finishActivity(IBinder token) throws RemoteException;

    /**
     * Code 14. The fields are sent as a string, a binder and a nullable intent, in that order.
     */
    void performNewIntent(String creatorPkg, IBinder token, Intent intent) throws RemoteException;

    /**
     * Code 15. The token sent here is the key that later service calls must reuse.
     */
    void scheduleCreateService(IBinder token, ServiceInfo info) throws RemoteException;

    /**
     * Code 16. startId is sent before flags.
     */
    void scheduleServiceArgs(IBinder token, ServiceInfo info, int startId, int flags, Intent intent)
            throws RemoteException;

    /**
     * Code 17. The rebind flag travels as an int.
     */
    void scheduleBindService(IBinder token, Intent intent, boolean rebind) throws RemoteException;

    void scheduleUnbindService(IBinder token, Intent intent) throws RemoteException;

    void scheduleStopService(IBinder token) throws RemoteException;

    /**
     * Code 20. The provider's binder comes back in the reply and may be null.
     */
    IBinder acquireProviderClient(ProviderInfo info) throws RemoteException;

    /**
     * Code 21. The pending result is sent last and may be null.
     */
    void scheduleStaticReceiver(String processName, ComponentName component, Intent intent,
                                PendingResultData pendingResult) throws RemoteException;

    /**
     * Codes 1 to 8 are left to GuestProcessClient.Stub, so subclasses implement the methods of
     * both interfaces on one object.
     */
    abstract class Stub extends GuestProcessClient.Stub implements IGuestClient {
        /**
         * The same token as GuestProcessClient.Stub (whose constant is private): both interfaces
         * are answered by one binder, so the codes below continue after its 1..8.
         */
        private static final String DESCRIPTOR = "com.seltatra.gaia.client.IGProcessClient";
        /**
         * Codes continue after the superclass's last one. Proxy and onTransact must agree on every
         * number, and a new call needs a code that neither interface uses.
         */
        static final int TRANSACTION_onServicesReady = 9;
        static final int TRANSACTION_deliverIntent = 10;
        static final int TRANSACTION_startActivity = 11;
        static final int TRANSACTION_startActivities = 12;
        static final int TRANSACTION_finishActivity = 13;
        static final int TRANSACTION_performNewIntent = 14;
        static final int TRANSACTION_scheduleCreateService = 15;
        static final int TRANSACTION_scheduleServiceArgs = 16;
        static final int TRANSACTION_scheduleBindService = 17;
        static final int TRANSACTION_scheduleUnbindService = 18;
        static final int TRANSACTION_scheduleStopService = 19;
        static final int TRANSACTION_acquireProviderClient = 20;
        static final int TRANSACTION_scheduleStaticReceiver = 21;

        public Stub() {
            super();
        }

        /**
         * In the same process, queryLocalInterface returns the Stub itself, and calls become plain
         * Java calls on the caller's thread with no parcels. Otherwise a Proxy wraps the binder.
         */
        public static IGuestClient asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IGuestClient) {
                return (IGuestClient) iin;
            }
            return new Proxy(binder);
        }

        /**
         * Reads the presence int written by writeNullable. Zero means null; any other value means
         * an object follows and creator builds it.
         */
        private static <T> T readNullable(Parcel data, Parcelable.Creator<T> creator) {
            return data.readInt() != 0 ? creator.createFromParcel(data) : null;
        }

        /**
         * Writes 1 and then the object, or 0 alone for null. readNullable must be called at the
         * same position on the other side. Flags 0 means the value is not written as a return
         * value.
         */
        private static void writeNullable(Parcel data, Parcelable value) {
            if (value != null) {
                data.writeInt(1);
                value.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onServicesReady:
                    // enforceInterface checks that the caller wrote this descriptor first and
                    // throws SecurityException otherwise; every case begins with it.
                    data.enforceInterface(DESCRIPTOR);
                    // No reply is written because the proxy sends this code one-way with a null
                    // reply parcel.
                    onServicesReady();
                    return true;
                case TRANSACTION_deliverIntent: {
                    data.enforceInterface(DESCRIPTOR);
                    deliverIntent(readNullable(data, Intent.CREATOR));
                    // writeNoException lets the proxy's readException pass, so it must come before
                    // any result written to the reply.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startActivity: {
                    data.enforceInterface(DESCRIPTOR);
                    Intent intent = readNullable(data, Intent.CREATOR);
                    // readStrongBinder gives null when the sender wrote a null binder.
                    IBinder resultTo = data.readStrongBinder();
                    String resultWho = data.readString();
                    int requestCode = data.readInt();
                    Bundle options = readNullable(data, Bundle.CREATOR);
                    int result = startActivity(intent, resultTo, resultWho, requestCode, options);
                    reply.writeNoException();
                    // The result follows writeNoException, matching the proxy's readException and
                    // then readInt.
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_startActivities: {
                    data.enforceInterface(DESCRIPTOR);
                    // createTypedArray returns null when the sender wrote a null array.
                    Intent[] intents = data.createTypedArray(Intent.CREATOR);
                    String[] resolvedTypes = data.createStringArray();
                    IBinder resultTo = data.readStrongBinder();
                    Bundle options = readNullable(data, Bundle.CREATOR);
                    int result = startActivities(intents, resolvedTypes, resultTo, options);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_finishActivity:
                    data.enforceInterface(DESCRIPTOR);
                    finishActivity(data.readStrongBinder());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_performNewIntent: {
                    data.enforceInterface(DESCRIPTOR);
                    String creatorPkg = data.readString();
                    IBinder token = data.readStrongBinder();
                    Intent intent = readNullable(data, Intent.CREATOR);
                    performNewIntent(creatorPkg, token, intent);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_scheduleCreateService: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder token = data.readStrongBinder();
                    ServiceInfo info = readNullable(data, ServiceInfo.CREATOR);
                    scheduleCreateService(token, info);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_scheduleServiceArgs: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder token = data.readStrongBinder();
                    ServiceInfo info = readNullable(data, ServiceInfo.CREATOR);
                    int startId = data.readInt();
                    // The fourth value the proxy writes is flags, read here after startId.
                    int startFlags = data.readInt();
                    Intent intent = readNullable(data, Intent.CREATOR);
                    scheduleServiceArgs(token, info, startId, startFlags, intent);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_scheduleBindService: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder token = data.readStrongBinder();
                    Intent intent = readNullable(data, Intent.CREATOR);
                    // Booleans travel as ints; any non-zero value reads as true.
                    boolean rebind = data.readInt() != 0;
                    scheduleBindService(token, intent, rebind);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_scheduleUnbindService: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder token = data.readStrongBinder();
                    Intent intent = readNullable(data, Intent.CREATOR);
                    scheduleUnbindService(token, intent);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_scheduleStopService:
                    data.enforceInterface(DESCRIPTOR);
                    scheduleStopService(data.readStrongBinder());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_acquireProviderClient: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder result = acquireProviderClient(readNullable(data, ProviderInfo.CREATOR));
                    reply.writeNoException();
                    // The provider binder returns as a strong binder, null when the implementation
                    // could not create the provider.
                    reply.writeStrongBinder(result);
                    return true;
                }
                case TRANSACTION_scheduleStaticReceiver: {
                    data.enforceInterface(DESCRIPTOR);
                    String processName = data.readString();
                    // The reads must follow Proxy.scheduleStaticReceiver's writes exactly: string,
                    // component, intent, pending result. Reading one field out of order shifts
                    // every later one.
                    ComponentName component = readNullable(data, ComponentName.CREATOR);
                    Intent intent = readNullable(data, Intent.CREATOR);
                    PendingResultData pendingResult = readNullable(data, PendingResultData.CREATOR);
                    scheduleStaticReceiver(processName, component, intent, pendingResult);
                    reply.writeNoException();
                    return true;
                }
                default:
                    // 1..8 and the descriptor query belong to GuestProcessClient.Stub
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client side used when the binder lives in another process. Each method writes the
         * descriptor and then its arguments in onTransact's reading order.
         */
        private static final class Proxy implements IGuestClient {
            private final IBinder mRemote;
            // the inherited process-client calls go through GuestProcessClient's own proxy
            private final GuestProcessClient mProcessClient;

            Proxy(IBinder remote) {
                this.mRemote = remote;
                // Wraps the same remote binder, so the inherited calls use GuestProcessClient's
                // own codes and marshalling.
                this.mProcessClient = GuestProcessClient.Stub.asInterface(remote);
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * The eight inherited calls are forwarded unchanged; whether each is one-way is
             * decided by GuestProcessClient's proxy.
             */
            @Override
            public void attachProcess(IBinder binder, GuestProcessInfo info)
                    throws RemoteException {
                mProcessClient.attachProcess(binder, info);
            }

            @Override
            public String getProcessName() throws RemoteException {
                return mProcessClient.getProcessName();
            }

            @Override
            public IBinder getClientBinder() throws RemoteException {
                return mProcessClient.getClientBinder();
            }

            @Override
            public IBinder getServiceBinder() throws RemoteException {
                return mProcessClient.getServiceBinder();
            }

            @Override
            public int getProcessId() throws RemoteException {
                return mProcessClient.getProcessId();
            }

            @Override
            public String getProcessTag() throws RemoteException {
                return mProcessClient.getProcessTag();
            }

            @Override
            public void releaseProcess() throws RemoteException {
                mProcessClient.releaseProcess();
            }

            @Override
            public void dispatchEvent(String eventId, Bundle params) throws RemoteException {
                mProcessClient.dispatchEvent(eventId, params);
            }

            @Override
            public void onServicesReady() throws RemoteException {
                // Only a data parcel is obtained, because a one-way transact takes a null reply.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // one-way, like dispatchEvent
                    mRemote.transact(TRANSACTION_onServicesReady, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycled in finally, so the pooled parcel goes back even when transact
                    // throws.
                    _data.recycle();
                }
            }

            /**
             * Sends a two-way call whose arguments are already in data and reads the reply's
             * exception; the caller reads any result and recycles both parcels.
             */
            private void call(int code, Parcel _data, Parcel _reply) throws RemoteException {
                // Flags 0 makes the call synchronous: the thread blocks until the remote
                // onTransact returns. readException rethrows an exception the remote side wrote,
                // so callers read results only after a clean reply.
                mRemote.transact(code, _data, _reply, 0);
                _reply.readException();
            }

            @Override
            public void deliverIntent(Intent intent) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null intent is sent as the single int 0.
                    writeNullable(_data, intent);
                    call(TRANSACTION_deliverIntent, _data, _reply);
                } finally {
                    // Both parcels go back to the pool in finally; neither may be touched
                    // afterwards.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int startActivity(Intent intent, IBinder resultTo, String resultWho, int requestCode,
                                     Bundle options) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    writeNullable(_data, intent);
                    _data.writeStrongBinder(resultTo);
                    _data.writeString(resultWho);
                    _data.writeInt(requestCode);
                    writeNullable(_data, options);
                    call(TRANSACTION_startActivity, _data, _reply);
                    // The int result is read only after call returned without throwing.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int startActivities(Intent[] intents, String[] resolvedTypes, IBinder resultTo, Bundle options)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeTypedArray writes the length and then each element, with a null array
                    // sent as a length marker. It pairs with createTypedArray in onTransact.
                    _data.writeTypedArray(intents, 0);
                    // Pairs with createStringArray on the receiving side.
                    _data.writeStringArray(resolvedTypes);
                    _data.writeStrongBinder(resultTo);
                    writeNullable(_data, options);
                    call(TRANSACTION_startActivities, _data, _reply);
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void finishActivity(IBinder token) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(token);
                    call(TRANSACTION_finishActivity, _data, _reply);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void performNewIntent(String creatorPkg, IBinder token, Intent intent) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(creatorPkg);
                    _data.writeStrongBinder(token);
                    writeNullable(_data, intent);
                    call(TRANSACTION_performNewIntent, _data, _reply);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void scheduleCreateService(IBinder token, ServiceInfo info) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(token);
                    writeNullable(_data, info);
                    call(TRANSACTION_scheduleCreateService, _data, _reply);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void scheduleServiceArgs(IBinder token, ServiceInfo info, int startId, int flags, Intent intent)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(token);
                    writeNullable(_data, info);
                    // startId is written before flags, matching onTransact's reads.
                    _data.writeInt(startId);
                    _data.writeInt(flags);
                    writeNullable(_data, intent);
                    call(TRANSACTION_scheduleServiceArgs, _data, _reply);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void scheduleBindService(IBinder token, Intent intent, boolean rebind) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(token);
                    writeNullable(_data, intent);
                    // Written as 1 or 0 and decoded by onTransact's non-zero check.
                    _data.writeInt(rebind ? 1 : 0);
                    call(TRANSACTION_scheduleBindService, _data, _reply);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void scheduleUnbindService(IBinder token, Intent intent) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(token);
                    writeNullable(_data, intent);
                    call(TRANSACTION_scheduleUnbindService, _data, _reply);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void scheduleStopService(IBinder token) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(token);
                    call(TRANSACTION_scheduleStopService, _data, _reply);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IBinder acquireProviderClient(ProviderInfo info) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    writeNullable(_data, info);
                    call(TRANSACTION_acquireProviderClient, _data, _reply);
                    // The binder is read after the exception check. A null binder here means the
                    // remote side returned none.
                    return _reply.readStrongBinder();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void scheduleStaticReceiver(String processName, ComponentName component, Intent intent,
                                               PendingResultData pendingResult) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(processName);
                    writeNullable(_data, component);
                    writeNullable(_data, intent);
                    // The pending result is written last, after the intent, as onTransact expects.
                    writeNullable(_data, pendingResult);
                    call(TRANSACTION_scheduleStaticReceiver, _data, _reply);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
