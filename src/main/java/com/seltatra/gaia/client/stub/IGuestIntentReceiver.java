package com.seltatra.gaia.client.stub;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * The receiver a guest passes with a broadcast (the counterpart of the platform's
 * IIntentReceiver). The activity manager only carries it; no call is made on it yet.
 */
public interface IGuestIntentReceiver extends IInterface {

    abstract class Stub extends Binder implements IGuestIntentReceiver {
        private static final String DESCRIPTOR = "com.seltatra.gaia.client.stub.IGuestIntentReceiver";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IGuestIntentReceiver asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IGuestIntentReceiver) {
                return (IGuestIntentReceiver) iin;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static final class Proxy implements IGuestIntentReceiver {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }
        }
    }
}
