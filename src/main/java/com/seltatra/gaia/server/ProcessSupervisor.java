/*
 * Defines the binder contract between the supervisor and the processes it serves. A caller turns
 * an IBinder into a ProcessSupervisor with Stub.asInterface: in the same process it gets the Stub
 * object itself, and across processes it gets a Proxy that packs each call into a Parcel. On the
 * serving side, Stub.onTransact unpacks the arguments, calls the abstract method that a subclass
 * implements, and writes the result back. Both sides share the descriptor and the transaction
 * codes, so each method's writes in Proxy must match its reads in onTransact in count, type and
 * order.
 */
package com.seltatra.gaia.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The supervisor's binder: processes attach through it and look up the system services.
 */
public interface ProcessSupervisor extends IInterface {

    void attachClient(IBinder binder) throws RemoteException;

    String getToken() throws RemoteException;

    IBinder getService(String name) throws RemoteException;

    /**
     * The int goes on the wire before the name, and onTransact reads it back in that same order.
     */
    boolean isProcessRunning(int vuid, String processName) throws RemoteException;

    void killProcess(int pid) throws RemoteException;

    abstract class Stub extends Binder implements ProcessSupervisor {
        /**
         * Each Proxy call writes this string as its interface token, and onTransact checks it with
         * enforceInterface, so both ends must carry the same value or every call is refused.
         */
        private static final String DESCRIPTOR = "com.seltatra.gaia.server.ProcessSupervisor";
        /**
         * The codes run in sequence from FIRST_CALL_TRANSACTION. Proxy and Stub both read these
         * constants, so renumbering only works if both ends are built from the same code.
         */
        static final int TRANSACTION_attachClient = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getToken = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getService = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_isProcessRunning = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_killProcess = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
            // find it when caller and service share a process, which skips the Parcel round trip.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A local binder registered under DESCRIPTOR is cast and
         * returned. Any other binder is wrapped in a new Proxy on each call, with no caching.
         */
        public static ProcessSupervisor asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ProcessSupervisor) {
                return (ProcessSupervisor) iin;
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
                case TRANSACTION_attachClient:
                    // Every method case checks the token first, so a Parcel written for another
                    // interface fails here before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    attachClient(data.readStrongBinder());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getToken: {
                    data.enforceInterface(DESCRIPTOR);
                    String result = getToken();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_getService: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder result = getService(data.readString());
                    reply.writeNoException();
                    reply.writeStrongBinder(result);
                    return true;
                }
                case TRANSACTION_isProcessRunning: {
                    data.enforceInterface(DESCRIPTOR);
                    // The int is read into a local before the string so the read order plainly
                    // matches the Proxy's write order of int, then name.
                    int vuid = data.readInt();
                    boolean result = isProcessRunning(vuid, data.readString());
                    reply.writeNoException();
                    // The boolean crosses the wire as 1 or 0, and Proxy.isProcessRunning turns it
                    // back with != 0.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_killProcess:
                    data.enforceInterface(DESCRIPTOR);
                    killProcess(data.readInt());
                    reply.writeNoException();
                    return true;
                // This descriptor query carries no interface token, so it answers without
                // enforceInterface.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Any code not listed here falls back to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Runs on the client side and forwards every call to mRemote. asBinder returns that remote
         * binder rather than the proxy itself.
         */
        private static final class Proxy implements ProcessSupervisor {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void attachClient(IBinder binder) throws RemoteException {
                // Each call follows the same pattern: obtain two Parcels, write the token and the
                // arguments, then transact with flags 0. Flags 0 means the call waits for the
                // reply. The finally block recycles both Parcels even when transact or
                // readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(binder);
                    mRemote.transact(TRANSACTION_attachClient, data, reply, 0);
                    // If the service threw, readException rethrows that exception here in the
                    // caller. Otherwise it moves past the no-exception header written by
                    // writeNoException.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getToken() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getToken, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder getService(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(name);
                    mRemote.transact(TRANSACTION_getService, data, reply, 0);
                    reply.readException();
                    return reply.readStrongBinder();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isProcessRunning(int vuid, String processName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(vuid);
                    data.writeString(processName);
                    mRemote.transact(TRANSACTION_isProcessRunning, data, reply, 0);
                    reply.readException();
                    // Any nonzero int reads as true, matching the 1/0 that onTransact writes.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void killProcess(int pid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(pid);
                    mRemote.transact(TRANSACTION_killProcess, data, reply, 0);
                    // Even with no return value, the reply is still read so that an exception from
                    // the service reaches the caller.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
