/*
 * Defines a two-call Binder interface with a Stub and Proxy in the standard AIDL pattern. A caller
 * gets a ProcessClientStub from Stub.asInterface. In another process that is a Proxy, which writes
 * each call into a Parcel led by the interface token and sends it with a blocking transact. The
 * receiving Stub checks that token in onTransact, reads the arguments and calls the
 * implementation. The descriptor and transaction codes must agree on both sides.
 */
package com.seltatra.gaia.client;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.seltatra.gaia.remote.GuestProcessInfo;

/**
 * The guest side of a stub process (GuestProcessClient.getServiceBinder()): the supervisor tells
 * it which guest process it has become, and has it bind the guest app when it needs it bound.
 */
public interface ProcessClientStub extends IInterface {

    /**
     * info may be null; on the wire a leading int flag tells whether a GuestProcessInfo follows.
     */
    void onProcessAttached(GuestProcessInfo info) throws RemoteException;

    /** Binds the attached guest app unless it is bound, and returns once it is. */
    void bindGuestApp() throws RemoteException;

    abstract class Stub extends Binder implements ProcessClientStub {
        /**
         * Written as the interface token by the Proxy and checked by enforceInterface in
         * onTransact. Also the key that queryLocalInterface looks up.
         */
        private static final String DESCRIPTOR = "com.seltatra.gaia.client.ProcessClientStub";
        /**
         * Codes start at 1, the value of IBinder.FIRST_CALL_TRANSACTION; changing one needs the
         * same change on both sides.
         */
        static final int TRANSACTION_onProcessAttached = 1;
        static final int TRANSACTION_bindGuestApp = 2;

        public Stub() {
            // Registers this object under DESCRIPTOR so asInterface in the same process finds it
            // instead of building a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        public static ProcessClientStub asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // In the Stub's own process this returns the Stub itself, so calls run directly with
            // no parceling.
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ProcessClientStub) {
                return (ProcessClientStub) iin;
            }
            // Any other binder is wrapped, and each call becomes a transact to the remote side.
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onProcessAttached:
                    // Throws SecurityException when the caller's token differs from DESCRIPTOR,
                    // before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    GuestProcessInfo info = null;
                    // Reads the presence flag the Proxy wrote: 0 leaves info null, and any other
                    // value parses a GuestProcessInfo from the rest of the parcel.
                    if (data.readInt() != 0) {
                        info = GuestProcessInfo.CREATOR.createFromParcel(data);
                    }
                    onProcessAttached(info);
                    // Marks success in the reply; the Proxy's readException consumes this header.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_bindGuestApp:
                    data.enforceInterface(DESCRIPTOR);
                    bindGuestApp();
                    reply.writeNoException();
                    return true;
                // Answers the descriptor query that IBinder.getInterfaceDescriptor sends.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Unknown codes and the other system codes go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static final class Proxy implements ProcessClientStub {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onProcessAttached(GuestProcessInfo info) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token must come first because enforceInterface reads it first.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A non-null info is sent as 1 followed by its fields, and null as a single 0.
                    if (info != null) {
                        _data.writeInt(1);
                        info.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flags 0 make the call synchronous, so this blocks until the remote
                    // onTransact returns.
                    mRemote.transact(TRANSACTION_onProcessAttached, _data, _reply, 0);
                    // Rethrows any exception the remote side wrote into the reply.
                    _reply.readException();
                } finally {
                    // Recycled in finally so both parcels go back to the pool even when transact
                    // or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void bindGuestApp() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Because the call is synchronous, the caller does not continue until the
                    // remote bindGuestApp has returned.
                    mRemote.transact(TRANSACTION_bindGuestApp, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
