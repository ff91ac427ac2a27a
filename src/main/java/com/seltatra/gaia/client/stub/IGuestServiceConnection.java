/*
 * Defines a hand-written Binder interface with one call, connected, plus a Stub that unpacks the
 * call on the receiving side and a Proxy that packs it on the calling side. The Proxy writes a
 * presence flag, an optional ComponentName, a binder and a dead flag in that order. onTransact
 * must read them back in the same order. asInterface returns the local object when caller and
 * receiver share a process, and a Proxy otherwise.
 */
package com.seltatra.gaia.client.stub;

import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A guest's service connection as the activity manager sees it (the counterpart of the
 * platform's IServiceConnection): it is told when the bound service is published or dies.
 */
public interface IGuestServiceConnection extends IInterface {

    /**
     * The dead flag travels as an int of 1 or 0, and both name and service may be null.
     */
    void connected(ComponentName name, IBinder service, boolean dead) throws RemoteException;

    abstract class Stub extends Binder implements IGuestServiceConnection {
        private static final String DESCRIPTOR = "com.seltatra.gaia.client.stub.IGuestServiceConnection";
        /**
         * Both Stub and Proxy use this code, so the two sides must agree on it.
         */
        static final int TRANSACTION_connected = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface in asInterface return this
            // object directly inside the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local Stub when one is registered, and otherwise a
         * Proxy that sends calls across processes.
         */
        public static IGuestServiceConnection asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IGuestServiceConnection) {
                return (IGuestServiceConnection) iin;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_connected: {
                    // Checks that the interface token written by the Proxy matches, then reads the
                    // fields in exactly the order they were written.
                    data.enforceInterface(DESCRIPTOR);
                    // A leading 0 means the sender had no ComponentName, so no name bytes follow
                    // and name stays null.
                    ComponentName name = data.readInt() != 0 ? ComponentName.CREATOR.createFromParcel(data) : null;
                    IBinder service = data.readStrongBinder();
                    boolean dead = data.readInt() != 0;
                    connected(name, service, dead);
                    // No reply is written, because the Proxy sends this call one-way with a null
                    // reply parcel.
                    return true;
                }
                default:
                    // Other codes, including the standard ones, go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static final class Proxy implements IGuestServiceConnection {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /** One-way, like IServiceConnection.connected: the service side does not wait for the guest. */
            @Override
            public void connected(ComponentName name, IBinder service, boolean dead) throws RemoteException {
                // The parcel comes from a pool and is returned in finally, whether the transact
                // call succeeds or throws.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (name != null) {
                        _data.writeInt(1);
                        name.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeStrongBinder(service);
                    _data.writeInt(dead ? 1 : 0);
                    // With FLAG_ONEWAY and a null reply, transact returns without waiting for the
                    // guest to run connected.
                    mRemote.transact(TRANSACTION_connected, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
