/*
 * Defines the callback interface through which app changes are pushed to observers, with a Stub
 * and a Proxy that carry each callback across processes. The sender gets a Proxy from asInterface
 * and calls a method. The Proxy writes the token and arguments, makes a blocking transact, and
 * rethrows any exception the receiver reported. On the receiver, a Stub subclass gets onTransact,
 * which checks the token, rebuilds the arguments in the order they were written, and calls its own
 * implementation. Callbacks with one parcelable argument share a single layout, an int flag
 * followed by the body: sendParcelable writes it, and readProceedInfo and readAppInfo read it.
 */
package com.seltatra.gaia.server.observer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.seltatra.gaia.remote.AppProceedInfo;
import com.seltatra.gaia.remote.GuestAppInfo;

import java.util.List;

/**
 * Callback the app manager service calls on each registered observer.
 */
public interface AppObserver extends IInterface {
    /**
     * Both lists travel in one transaction. The app list is written and read first, and the
     * proceedings list second.
     */
    void onRegistered(List<GuestAppInfo> apps, List<AppProceedInfo> proceedings) throws RemoteException;

    void onAppProceedStart(AppProceedInfo info) throws RemoteException;

    void onAppProceedFinish(AppProceedInfo info) throws RemoteException;

    void onAppAdded(GuestAppInfo info) throws RemoteException;

    void onAppReplaced(GuestAppInfo info) throws RemoteException;

    void onAppRemoved(String packageName) throws RemoteException;

    abstract class Stub extends Binder implements AppObserver {
        private static final String DESCRIPTOR = "com.seltatra.gaia.server.observer.AppObserver";
        /**
         * The codes run consecutively from FIRST_CALL_TRANSACTION, and Proxy and Stub must use the
         * same numbers.
         */
        static final int TRANSACTION_onRegistered = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onAppProceedStart = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onAppProceedFinish = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onAppAdded = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onAppReplaced = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_onAppRemoved = IBinder.FIRST_CALL_TRANSACTION + 5;

        public Stub() {
            // Registering the descriptor lets asInterface find this object through
            // queryLocalInterface when caller and observer share a process.
            attachInterface(this, DESCRIPTOR);
        }

        public static AppObserver asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // For an in-process observer this returns the Stub itself; otherwise the binder is
            // wrapped in a Proxy.
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof AppObserver) {
                return (AppObserver) iin;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onRegistered:
                    data.enforceInterface(DESCRIPTOR);
                    // createTypedArrayList reads a size and then the elements. If the sender wrote
                    // a null list, it returns null, so implementations can receive null lists.
                    onRegistered(data.createTypedArrayList(GuestAppInfo.CREATOR),
                            data.createTypedArrayList(AppProceedInfo.CREATOR));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onAppProceedStart:
                    data.enforceInterface(DESCRIPTOR);
                    // readProceedInfo returns null when the flag is 0, so implementations of the
                    // proceed callbacks can receive null.
                    onAppProceedStart(readProceedInfo(data));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onAppProceedFinish:
                    data.enforceInterface(DESCRIPTOR);
                    onAppProceedFinish(readProceedInfo(data));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onAppAdded:
                    data.enforceInterface(DESCRIPTOR);
                    onAppAdded(readAppInfo(data));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onAppReplaced:
                    data.enforceInterface(DESCRIPTOR);
                    onAppReplaced(readAppInfo(data));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onAppRemoved:
                    data.enforceInterface(DESCRIPTOR);
                    // The package name is sent as a plain string with no flag; writeString and
                    // readString carry null through on their own.
                    onAppRemoved(data.readString());
                    reply.writeNoException();
                    return true;
                // A descriptor query is answered directly, without a token check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static AppProceedInfo readProceedInfo(Parcel data) {
            // Reads the flag that sendParcelable writes. 0 means null; any other value means an
            // AppProceedInfo body follows.
            return data.readInt() != 0 ? AppProceedInfo.CREATOR.createFromParcel(data) : null;
        }

        private static GuestAppInfo readAppInfo(Parcel data) {
            // Same layout as readProceedInfo, but it rebuilds a GuestAppInfo. The transaction code
            // alone decides which of the two readers runs.
            return data.readInt() != 0 ? GuestAppInfo.CREATOR.createFromParcel(data) : null;
        }

        private static final class Proxy implements AppObserver {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onRegistered(List<GuestAppInfo> apps, List<AppProceedInfo> proceedings) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeTypedList(apps);
                    data.writeTypedList(proceedings);
                    // Flags 0 makes the call synchronous, so the sender waits until the observer's
                    // onTransact has returned.
                    mRemote.transact(TRANSACTION_onRegistered, data, reply, 0);
                    // Rethrows an exception that the observer side reported through the reply.
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool in finally, even when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onAppProceedStart(AppProceedInfo info) throws RemoteException {
                // Uses the shared flag-and-body layout that readProceedInfo expects on the Stub
                // side.
                sendParcelable(TRANSACTION_onAppProceedStart, info);
            }

            @Override
            public void onAppProceedFinish(AppProceedInfo info) throws RemoteException {
                sendParcelable(TRANSACTION_onAppProceedFinish, info);
            }

            @Override
            public void onAppAdded(GuestAppInfo info) throws RemoteException {
                // Uses the same layout; the Stub side reads it with readAppInfo.
                sendParcelable(TRANSACTION_onAppAdded, info);
            }

            @Override
            public void onAppReplaced(GuestAppInfo info) throws RemoteException {
                sendParcelable(TRANSACTION_onAppReplaced, info);
            }

            @Override
            public void onAppRemoved(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    mRemote.transact(TRANSACTION_onAppRemoved, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Shared by the four single-parcelable callbacks. It writes the token, then 1 and the
             * body, or 0 for null, then makes a blocking transact with the given code. The Stub
             * picks the type to rebuild from the code alone, so a GuestAppInfo sent under a
             * proceed code would be read as an AppProceedInfo.
             */
            private void sendParcelable(int code, android.os.Parcelable value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (value != null) {
                        data.writeInt(1);
                        value.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
