/*
 * Declares the app service's calls and carries them between processes. asInterface gives a caller
 * in the service's process the stub itself; elsewhere it gives a Proxy that packs each call into a
 * Parcel (interface token, then the arguments in order) and transacts it synchronously. The stub's
 * onTransact checks the token, reads the same arguments in the same order, calls the abstract
 * method a subclass implements and writes a no-exception header, then the result. Nullable
 * parcelables travel as an int marker followed by the object's fields, so both sides must keep
 * codes and field order in step.
 */
package com.seltatra.gaia.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.seltatra.gaia.remote.AppProceedInfo;
import com.seltatra.gaia.remote.GInstallProgress;
import com.seltatra.gaia.remote.GuestAppInfo;
import com.seltatra.gaia.server.observer.AppObserver;

/**
 * Binder contract of the "app" service: install, reinstall, uninstall, query and observe guest
 * apps.
 */
public interface AppManagerAidl extends IInterface {
    /**
     * The proxy sends the name; the stub replies with a marker int and, when it is nonzero, the
     * AppProceedInfo's fields, so a null result reaches the caller as null.
     */
    AppProceedInfo reinstall(String packageName) throws RemoteException;

    void reinstallAll() throws RemoteException;

    /**
     * The proxy writes apkPath and then flags, and the stub reads them in that order.
     */
    AppProceedInfo installApk(String apkPath, int flags) throws RemoteException;

    AppProceedInfo installSystemApp(String packageName, int flags) throws RemoteException;

    /**
     * Crosses as an int, 1 for true and 0 for false; the proxy treats any nonzero value as true.
     */
    boolean uninstall(String packageName) throws RemoteException;

    GuestAppInfo getAppInfo(String packageName) throws RemoteException;

    /**
     * Sent with writeIntArray, which encodes null as length -1, so a null array comes back as null
     * rather than as an empty array.
     */
    int[] getVuserIds(String packageName) throws RemoteException;

    /**
     * Only the observer's binder crosses; the proxy writes null for a null observer, and the stub
     * wraps what it reads with AppObserver.Stub.asInterface.
     */
    void registerObserver(AppObserver observer) throws RemoteException;

    void unregisterObserver(AppObserver observer) throws RemoteException;

    GInstallProgress getInstallProgress(String packageName) throws RemoteException;

    /**
     * The only call that takes a parcelable argument: it uses the same marker scheme as the
     * results, so null is allowed, and the int result is returned as is.
     */
    int updateInstallProgress(GInstallProgress progress) throws RemoteException;

    void unHideGuest(String packageName) throws RemoteException;

    AppProceedInfo getProceedInfo(String packageName) throws RemoteException;

    boolean isLoaded(String packageName) throws RemoteException;

    void clearAll() throws RemoteException;

    AppProceedInfo queryStartInfo(String packageName, int flags) throws RemoteException;

    AppProceedInfo queryFinishInfo(String packageName, int flags) throws RemoteException;

    abstract class AppManagerStub extends Binder implements AppManagerAidl {
        /**
         * Every proxy call writes this first, enforceInterface checks it, INTERFACE_TRANSACTION
         * returns it and queryLocalInterface looks up the local implementation by it; both ends
         * must use the same string.
         */
        private static final String DESCRIPTOR = "com.seltatra.gaia.server.AppManagerAidl";
        /**
         * Codes count up from FIRST_CALL_TRANSACTION (1) in declaration order, so reinstall is 1
         * and queryFinishInfo is 1 + 16 = 17; inserting a code mid-list shifts every later one on
         * both stub and proxy.
         */
        static final int TRANSACTION_reinstall = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_reinstallAll = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_installApk = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_installSystemApp = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_uninstall = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getAppInfo = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getVuserIds = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_registerObserver = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_unregisterObserver = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_getInstallProgress = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_updateInstallProgress = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_unHideGuest = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_getProceedInfo = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_isLoaded = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_clearAll = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_queryStartInfo = IBinder.FIRST_CALL_TRANSACTION + 15;
        /**
         * The highest code sets the upper bound of onTransact's range check; a new transaction
         * numbered past it must raise that bound too, or it falls through to Binder's default
         * handling.
         */
        static final int TRANSACTION_queryFinishInfo = IBinder.FIRST_CALL_TRANSACTION + 16;

        /**
         * attachInterface makes queryLocalInterface return this object, which is how asInterface
         * skips the proxy inside the service's own process.
         */
        public AppManagerStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null in gives null out; a binder from this process gives the implementation itself; any
         * other binder is wrapped in a new Proxy on each call.
         */
        public static AppManagerAidl asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof AppManagerAidl) {
                return (AppManagerAidl) iin;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answered before the range check and before enforceInterface, since this query
            // carries no interface token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1..17 go to Binder without reading the token, so system transactions
            // that Binder itself handles are not rejected.
            if (code < TRANSACTION_reinstall || code > TRANSACTION_queryFinishInfo) {
                return super.onTransact(code, data, reply, flags);
            }
            // Reads the token the proxy wrote and throws SecurityException when it differs from
            // DESCRIPTOR.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                // Every case writes the no-exception header before any result, because the proxy's
                // readException reads that header first.
                case TRANSACTION_reinstall: {
                    AppProceedInfo result = reinstall(data.readString());
                    reply.writeNoException();
                    writeNullable(reply, result);
                    return true;
                }
                case TRANSACTION_reinstallAll:
                    reinstallAll();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_installApk: {
                    // Read into a local first so the order matches the proxy's writes: path, then
                    // flags.
                    String apkPath = data.readString();
                    AppProceedInfo result = installApk(apkPath, data.readInt());
                    reply.writeNoException();
                    writeNullable(reply, result);
                    return true;
                }
                case TRANSACTION_installSystemApp: {
                    String packageName = data.readString();
                    AppProceedInfo result = installSystemApp(packageName, data.readInt());
                    reply.writeNoException();
                    writeNullable(reply, result);
                    return true;
                }
                case TRANSACTION_uninstall: {
                    boolean result = uninstall(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getAppInfo: {
                    GuestAppInfo result = getAppInfo(data.readString());
                    reply.writeNoException();
                    writeNullable(reply, result);
                    return true;
                }
                case TRANSACTION_getVuserIds: {
                    int[] result = getVuserIds(data.readString());
                    reply.writeNoException();
                    reply.writeIntArray(result);
                    return true;
                }
                case TRANSACTION_registerObserver:
                    registerObserver(AppObserver.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterObserver:
                    unregisterObserver(AppObserver.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getInstallProgress: {
                    GInstallProgress result = getInstallProgress(data.readString());
                    reply.writeNoException();
                    writeNullable(reply, result);
                    return true;
                }
                case TRANSACTION_updateInstallProgress: {
                    // Mirrors writeNullable on the proxy side: a zero marker means a null
                    // argument, and nothing more is read.
                    GInstallProgress progress = data.readInt() != 0 ? GInstallProgress.CREATOR.createFromParcel(data) : null;
                    int result = updateInstallProgress(progress);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_unHideGuest:
                    unHideGuest(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getProceedInfo: {
                    AppProceedInfo result = getProceedInfo(data.readString());
                    reply.writeNoException();
                    writeNullable(reply, result);
                    return true;
                }
                case TRANSACTION_isLoaded: {
                    boolean result = isLoaded(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_clearAll:
                    clearAll();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_queryStartInfo: {
                    String packageName = data.readString();
                    AppProceedInfo result = queryStartInfo(packageName, data.readInt());
                    reply.writeNoException();
                    writeNullable(reply, result);
                    return true;
                }
                case TRANSACTION_queryFinishInfo: {
                    String packageName = data.readString();
                    AppProceedInfo result = queryFinishInfo(packageName, data.readInt());
                    reply.writeNoException();
                    writeNullable(reply, result);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * A nullable parcelable goes as an int marker (0 = null) followed by its data.
         */
        static void writeNullable(Parcel parcel, Parcelable value) {
            // The flag is passed down the chain: AppProceedInfo hands it to its ApkInfo, which
            // hands it to PackageInfo; GInstallProgress and GuestAppInfo ignore it.
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            } else {
                parcel.writeInt(0);
            }
        }

        /**
         * The client-side half: each method builds data with start, sends it through call and
         * reads the reply in the order the stub's matching case wrote it.
         */
        private static final class Proxy implements AppManagerAidl {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Sends one call and leaves the reply positioned after the exception header.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                // After a normal return the caller owns the reply and must recycle it; every
                // method here does so, through a helper, a finally block or an immediate
                // recycle().
                Parcel reply = Parcel.obtain();
                try {
                    // Flag 0 makes the call synchronous, so the reply is filled when transact
                    // returns.
                    mRemote.transact(code, data, reply, 0);
                    // Consumes the header on success, and otherwise throws the exception the
                    // service wrote in place of writeNoException.
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    // data is recycled whether or not the call worked, so no caller may touch it
                    // after passing it here.
                    data.recycle();
                }
            }

            private static Parcel start() {
                Parcel data = Parcel.obtain();
                // Must be written first, because the stub's enforceInterface reads it before any
                // argument.
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            private static Parcel start(String packageName) {
                Parcel data = start();
                // installApk uses this too, with the apk path as the string.
                data.writeString(packageName);
                return data;
            }

            private static AppProceedInfo readProceedInfo(Parcel reply) {
                try {
                    // A zero marker gives null without reading further; a code name missing from
                    // Code makes valueOf throw IllegalArgumentException, and the finally still
                    // recycles the reply.
                    return reply.readInt() != 0 ? AppProceedInfo.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                }
            }

            private static boolean readBoolean(Parcel reply) {
                try {
                    // Any nonzero value counts as true, which matches the stub's 1 or 0.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public AppProceedInfo reinstall(String packageName) throws RemoteException {
                return readProceedInfo(call(TRANSACTION_reinstall, start(packageName)));
            }

            @Override
            public void reinstallAll() throws RemoteException {
                // There is no result to read; call has already thrown any remote error, so the
                // reply only needs recycling.
                call(TRANSACTION_reinstallAll, start()).recycle();
            }

            @Override
            public AppProceedInfo installApk(String apkPath, int flags) throws RemoteException {
                Parcel data = start(apkPath);
                data.writeInt(flags);
                return readProceedInfo(call(TRANSACTION_installApk, data));
            }

            @Override
            public AppProceedInfo installSystemApp(String packageName, int flags) throws RemoteException {
                Parcel data = start(packageName);
                data.writeInt(flags);
                return readProceedInfo(call(TRANSACTION_installSystemApp, data));
            }

            @Override
            public boolean uninstall(String packageName) throws RemoteException {
                return readBoolean(call(TRANSACTION_uninstall, start(packageName)));
            }

            @Override
            public GuestAppInfo getAppInfo(String packageName) throws RemoteException {
                Parcel reply = call(TRANSACTION_getAppInfo, start(packageName));
                try {
                    // Same marker scheme as readProceedInfo, recycled here because it uses a
                    // different creator.
                    return reply.readInt() != 0 ? GuestAppInfo.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public int[] getVuserIds(String packageName) throws RemoteException {
                Parcel reply = call(TRANSACTION_getVuserIds, start(packageName));
                try {
                    return reply.createIntArray();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void registerObserver(AppObserver observer) throws RemoteException {
                Parcel data = start();
                data.writeStrongBinder(observer != null ? observer.asBinder() : null);
                call(TRANSACTION_registerObserver, data).recycle();
            }

            @Override
            public void unregisterObserver(AppObserver observer) throws RemoteException {
                Parcel data = start();
                data.writeStrongBinder(observer != null ? observer.asBinder() : null);
                call(TRANSACTION_unregisterObserver, data).recycle();
            }

            @Override
            public GInstallProgress getInstallProgress(String packageName) throws RemoteException {
                Parcel reply = call(TRANSACTION_getInstallProgress, start(packageName));
                try {
                    return reply.readInt() != 0 ? GInstallProgress.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public int updateInstallProgress(GInstallProgress progress) throws RemoteException {
                Parcel data = start();
                // Reuses the stub's helper, so the argument carries the marker that the stub's
                // updateInstallProgress case reads back.
                writeNullable(data, progress);
                Parcel reply = call(TRANSACTION_updateInstallProgress, data);
                try {
                    // The int is returned unchanged; the service's implementation decides what it
                    // means.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void unHideGuest(String packageName) throws RemoteException {
                call(TRANSACTION_unHideGuest, start(packageName)).recycle();
            }

            @Override
            public AppProceedInfo getProceedInfo(String packageName) throws RemoteException {
                return readProceedInfo(call(TRANSACTION_getProceedInfo, start(packageName)));
            }

            @Override
            public boolean isLoaded(String packageName) throws RemoteException {
                return readBoolean(call(TRANSACTION_isLoaded, start(packageName)));
            }

            @Override
            public void clearAll() throws RemoteException {
                call(TRANSACTION_clearAll, start()).recycle();
            }

            @Override
            public AppProceedInfo queryStartInfo(String packageName, int flags) throws RemoteException {
                Parcel data = start(packageName);
                // In each of the three calls that take both, flags comes after the package name,
                // and the stub reads them in that order.
                data.writeInt(flags);
                return readProceedInfo(call(TRANSACTION_queryStartInfo, data));
            }

            @Override
            public AppProceedInfo queryFinishInfo(String packageName, int flags) throws RemoteException {
                Parcel data = start(packageName);
                data.writeInt(flags);
                return readProceedInfo(call(TRANSACTION_queryFinishInfo, data));
            }
        }
    }
}
