/*
 * Defines the Binder contract for a guest-process client and the marshalling on both ends of it. A
 * caller gets an instance from Stub.asInterface. When the binder lives in the same process, that
 * instance is the Stub itself. Otherwise it is a Proxy that writes the descriptor token, the
 * arguments and a transaction code into a Parcel and calls transact. On the receiving side,
 * Stub.onTransact checks the token, reads the arguments in the same order, calls the method a
 * subclass implements and writes the result. releaseProcess and dispatchEvent are sent one-way,
 * while the other methods wait for a reply. If the remote side does not handle a code, the Proxy
 * can fall back to a registered default implementation.
 */
package com.seltatra.gaia.client;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.seltatra.gaia.remote.GuestProcessInfo;

public interface GuestProcessClient extends IInterface {
    /**
     * The info argument may be null; it crosses the wire behind a 0 or 1 presence flag.
     */
    void attachProcess(IBinder binder, GuestProcessInfo info) throws RemoteException;

    String getProcessName() throws RemoteException;

    IBinder getClientBinder() throws RemoteException;

    IBinder getServiceBinder() throws RemoteException;

    int getProcessId() throws RemoteException;

    String getProcessTag() throws RemoteException;

    /**
     * The Proxy sends this one-way, so a remote caller neither waits for it nor receives an
     * exception thrown by the remote implementation.
     */
    void releaseProcess() throws RemoteException;

    /**
     * Also sent one-way; params may be null and travels behind the same presence flag as
     * attachProcess's info.
     */
    void dispatchEvent(String eventId, Bundle params) throws RemoteException;

    /**
     * Base class for the implementation side: a subclass supplies the eight methods, and the Stub,
     * being a Binder, decodes incoming transactions into calls on them.
     */
    abstract class Stub extends Binder implements GuestProcessClient {
        /**
         * This string must match the token the Proxy writes with writeInterfaceToken, or every
         * enforceInterface call rejects the transaction.
         */
        private static final String DESCRIPTOR = "com.seltatra.gaia.client.IGProcessClient";
        /**
         * Wire codes used by both Proxy and onTransact; each method must map to the same number on
         * both ends, or calls land on the wrong method. They run from 1 to 8 in the order the
         * interface declares the methods.
         */
        static final int TRANSACTION_getClientBinder = 3;
        static final int TRANSACTION_attachProcess = 1;
        static final int TRANSACTION_getProcessName = 2;
        static final int TRANSACTION_dispatchEvent = 8;
        static final int TRANSACTION_getProcessId = 5;
        static final int TRANSACTION_getProcessTag = 6;
        static final int TRANSACTION_getServiceBinder = 4;
        static final int TRANSACTION_releaseProcess = 7;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // finds it when the binder is in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static GuestProcessClient asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Yields the object registered by the Stub constructor when the binder is local; a
            // binder from another process yields null here.
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof GuestProcessClient)) {
                // The binder is remote or not one of ours, so it is wrapped and every call becomes
                // a transaction.
                return new Proxy(binder);
            }
            // Same-process case: calls go straight to the Stub with no parceling, so the callee
            // receives the caller's own argument objects.
            return (GuestProcessClient) iin;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Stays null unless the caller sent presence flag 1, so attachProcess receives null
            // when no info was sent.
            GuestProcessInfo guestProcessInfo = null;
            String result;
            switch (code) {
                case TRANSACTION_attachProcess /*1*/:
                    data.enforceInterface(DESCRIPTOR);
                    // The reading order must match the Proxy's writing order: binder, then flag,
                    // then the parcelable body.
                    IBinder binder = data.readStrongBinder();
                    if (data.readInt() != 0) {
                        guestProcessInfo = GuestProcessInfo.CREATOR.createFromParcel(data);
                    }
                    attachProcess(binder, guestProcessInfo);
                    // Writes the no-exception header that the Proxy's readException consumes
                    // before any result.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getProcessName /*2*/:
                    data.enforceInterface(DESCRIPTOR);
                    result = getProcessName();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                case TRANSACTION_getClientBinder /*3*/:
                    data.enforceInterface(DESCRIPTOR);
                    IBinder clientBinder = getClientBinder();
                    reply.writeNoException();
                    reply.writeStrongBinder(clientBinder);
                    return true;
                case TRANSACTION_getServiceBinder /*4*/:
                    data.enforceInterface(DESCRIPTOR);
                    IBinder serviceBinder = getServiceBinder();
                    reply.writeNoException();
                    reply.writeStrongBinder(serviceBinder);
                    return true;
                case TRANSACTION_getProcessId /*5*/:
                    data.enforceInterface(DESCRIPTOR);
                    int processId = getProcessId();
                    reply.writeNoException();
                    reply.writeInt(processId);
                    return true;
                case TRANSACTION_getProcessTag /*6*/:
                    data.enforceInterface(DESCRIPTOR);
                    result = getProcessTag();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                // No reply is written here because the Proxy sends this code one-way and passes no
                // reply parcel.
                case TRANSACTION_releaseProcess /*7*/:
                    data.enforceInterface(DESCRIPTOR);
                    releaseProcess();
                    return true;
                case TRANSACTION_dispatchEvent /*8*/:
                    data.enforceInterface(DESCRIPTOR);
                    // Same flag scheme as attachProcess: a 0 flag means params stays null.
                    String eventId = data.readString();
                    Bundle params = null;
                    if (data.readInt() != 0) {
                        params = Bundle.CREATOR.createFromParcel(data);
                    }
                    dispatchEvent(eventId, params);
                    return true;
                // Answers the framework's descriptor query with the same token the Proxy writes.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Other codes go to Binder, which handles its built-in transactions and
                    // returns false for unknown ones; the Proxy sees false as an unhandled call.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client-side implementation that holds the remote binder. Each method obtains parcels,
         * writes the token and arguments, transacts, and recycles the parcels in finally, so they
         * go back to the pool even when transact or readException throws.
         */
        private static final class Proxy implements GuestProcessClient {
            /**
             * Fallback shared by every Proxy; it is read through Stub.getDefaultImpl and assigned
             * by setDefaultImpl.
             */
            public static GuestProcessClient sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public final void attachProcess(IBinder token, GuestProcessInfo processInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeStrongBinder(token);
                    if (processInfo != null) {
                        // Presence flag: 1 followed by the parcelable's fields, or 0 alone for
                        // null, which the Stub reads back as null.
                        _data.writeInt(1);
                        processInfo.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // transact returns false when the remote side did not handle the code. Only
                    // then, and only when a default implementation is registered, is the call
                    // redirected. For example, a false result with a default set passes the same
                    // token and info to that default's attachProcess. In every other case the
                    // reply is read, and readException rethrows any exception the remote method
                    // reported.
                    if (this.mRemote.transact(Stub.TRANSACTION_attachProcess, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().attachProcess(token, processInfo);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final IBinder asBinder() {
                // Returns the remote binder rather than the Proxy, so the result can be passed
                // back into asInterface or written into a parcel.
                return this.mRemote;
            }

            @Override
            public final String getProcessName() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (this.mRemote.transact(Stub.TRANSACTION_getProcessName, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        // The string is read only after readException because the Stub writes the
                        // no-exception header before the result.
                        String _result = _reply.readString();
                        return _result;
                    }
                    return Stub.getDefaultImpl().getProcessName();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final IBinder getClientBinder() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (this.mRemote.transact(Stub.TRANSACTION_getClientBinder, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        IBinder _result = _reply.readStrongBinder();
                        return _result;
                    }
                    return Stub.getDefaultImpl().getClientBinder();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final IBinder getServiceBinder() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (this.mRemote.transact(Stub.TRANSACTION_getServiceBinder, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        IBinder _result = _reply.readStrongBinder();
                        return _result;
                    }
                    return Stub.getDefaultImpl().getServiceBinder();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final int getProcessId() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (this.mRemote.transact(Stub.TRANSACTION_getProcessId, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        // The reply layout mirrors onTransact case 5: header first, then the int.
                        int _result = _reply.readInt();
                        return _result;
                    }
                    return Stub.getDefaultImpl().getProcessId();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final String getProcessTag() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (this.mRemote.transact(Stub.TRANSACTION_getProcessTag, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        String _result = _reply.readString();
                        return _result;
                    }
                    return Stub.getDefaultImpl().getProcessTag();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final void releaseProcess() throws RemoteException {
                // Only a data parcel is obtained, because a one-way call has no reply.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // FLAG_ONEWAY makes the call one-way, so there is no reply parcel and the method
                    // returns without waiting for the remote side.
                    if (this.mRemote.transact(Stub.TRANSACTION_releaseProcess, _data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                        // A one-way call has nothing to read back, and returning here skips the
                        // default implementation whenever transact reports the code as handled.
                        return;
                    }
                    Stub.getDefaultImpl().releaseProcess();
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public final void dispatchEvent(String eventId, Bundle params) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(eventId);
                    // Same presence flag scheme that the Stub reads in case 8.
                    if (params != null) {
                        _data.writeInt(1);
                        params.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (this.mRemote.transact(Stub.TRANSACTION_dispatchEvent, _data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                        return;
                    }
                    Stub.getDefaultImpl().dispatchEvent(eventId, params);
                } finally {
                    _data.recycle();
                }
            }

            /**
             * Returns the token this Proxy writes at the head of every request.
             */
            private static String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }

        /**
         * Sets the fallback only when none is registered and impl is non-null, and returns false
         * otherwise. As a result, the first implementation this method accepts is kept on later
         * calls through it.
         */
        private static boolean setDefaultImpl(GuestProcessClient impl) {
            if (Stub.Proxy.sDefaultImpl != null || impl == null) {
                return false;
            }
            Stub.Proxy.sDefaultImpl = impl;
            return true;
        }

        /**
         * Returns the shared Proxy fallback, or null when none is set.
         */
        public static GuestProcessClient getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            // A Stub is its own Binder, so it returns itself; this is the object a service hands
            // out and that asInterface later recognizes as local.
            return this;
        }
    }

}
