/*
 * Binder interface in the usual AIDL shape. Stub is the receiving side: its onTransact unpacks a
 * typed list of BadgerInfo and calls onBadgersChanged. Proxy is the sending side: it packs the
 * list and calls transact. asInterface returns the Stub itself for a same-process binder and wraps
 * any other binder in a Proxy.
 */
package com.seltatra.gaia.client;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.seltatra.gaia.remote.BadgerInfo;

import java.util.List;

/**
 * Told by the activity manager when a guest app's badge count changes; it gets the count of every
 * package that reported one.
 */
public interface BadgerChangeListener extends IInterface {

    void onBadgersChanged(List<BadgerInfo> badgers) throws RemoteException;

    abstract class Stub extends Binder implements BadgerChangeListener {
        private static final String DESCRIPTOR = "com.seltatra.gaia.client.BadgerChangeListener";
        /**
         * Code of the only method; both sides must use this value and DESCRIPTOR for a call to
         * reach onBadgersChanged.
         */
        static final int TRANSACTION_onBadgersChanged = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static BadgerChangeListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Set by attachInterface in a local Stub, so a call in the same process skips
            // parceling.
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof BadgerChangeListener) {
                return (BadgerChangeListener) iin;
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
                case TRANSACTION_onBadgersChanged: {
                    // Throws SecurityException if the caller's token is not DESCRIPTOR, so a
                    // parcel meant for another interface is refused.
                    data.enforceInterface(DESCRIPTOR);
                    // Reads what writeTypedList wrote; a null list sent by the proxy comes back as
                    // null.
                    List<BadgerInfo> badgers = data.createTypedArrayList(BadgerInfo.CREATOR);
                    onBadgersChanged(badgers);
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static final class Proxy implements BadgerChangeListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onBadgersChanged(List<BadgerInfo> badgers) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeTypedList(badgers);
                    // Flags 0 makes a two-way call that waits for the reply.
                    mRemote.transact(TRANSACTION_onBadgersChanged, _data, _reply, 0);
                    // Rethrows an exception the receiving side wrote into the reply; after a
                    // normal reply it returns without effect.
                    _reply.readException();
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
