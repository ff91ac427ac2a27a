/*
 * Lets a guest end a host broadcast from whichever process handles it. The constructor wraps the
 * PendingResult in a local Finisher binder, and writeToParcel sends only that binder. In the
 * process that built it, the Parcel constructor gets the Finisher itself back; anywhere else it
 * gets a proxy to it. finish() calls the result directly in the first case and sends a one-way
 * transaction in the second, which Finisher.onTransact turns into the same call.
 */
package com.seltatra.gaia.remote;

import android.content.BroadcastReceiver;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.helper.utils.Logger;

/**
 * Stands for the BroadcastReceiver.PendingResult of a broadcast the host received for a guest
 * receiver. The PendingResult stays in the process that got the broadcast; what crosses a binder
 * is a token to it, so finish() called in any process finishes that broadcast.
 */
public class PendingResultData implements Parcelable {

    private static final String TAG = TagUtils.getTag(PendingResultData.class);

    private final IBinder token;

    /**
     * result must not be null: finish() and Finisher.onTransact call it without a check.
     */
    public PendingResultData(BroadcastReceiver.PendingResult result) {
        this.token = new Finisher(result);
    }

    protected PendingResultData(Parcel in) {
        token = in.readStrongBinder();
    }

    public final void finish() {
        // This holds when the object was built here or unparceled in the process that built it, so
        // no transaction is needed.
        if (token instanceof Finisher) {
            ((Finisher) token).result.finish();
            return;
        }
        Parcel data = Parcel.obtain();
        try {
            // One-way with a null reply, so the call returns without waiting; the data parcel
            // stays empty because the code alone selects the action.
            token.transact(Finisher.TRANSACTION_finish, data, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException e) {
            // A dead owning process shows up here as well; the failure is only logged, and
            // finish() returns normally.
            Logger.warn(TAG, "finish pending result failed", e);
        } finally {
            data.recycle();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStrongBinder(token);
    }

    public static final Creator<PendingResultData> CREATOR = new Creator<PendingResultData>() {
        @Override
        public PendingResultData createFromParcel(Parcel in) {
            return new PendingResultData(in);
        }

        @Override
        public PendingResultData[] newArray(int size) {
            return new PendingResultData[size];
        }
    };

    private static final class Finisher extends Binder {
        static final int TRANSACTION_finish = IBinder.FIRST_CALL_TRANSACTION;

        final BroadcastReceiver.PendingResult result;

        Finisher(BroadcastReceiver.PendingResult result) {
            this.result = result;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Any other code goes to Binder's default handling.
            if (code == TRANSACTION_finish) {
                result.finish();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }
}
