package com.seltatra.gaia.helper.compat.bit32bit64;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.client.ClientContext;
import com.seltatra.gaia.exception.GaiaMirrorRunnableException;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.server.Gaia32bit64bitProvider;

/**
 * A task that runs here or, parcelled, in the helper process behind a Gaia32bit64bitProvider
 * uri. Its result code and result bundle come back; a failure comes back as
 * GaiaMirrorRunnableException with the thrown exception as cause.
 */
public abstract class MirrorRunnable implements Parcelable {
    private static final String LOG_TAG = TagUtils.getTag(MirrorRunnable.class);

    private int resultCode;
    private Bundle resultBundle = new Bundle();

    protected MirrorRunnable() {
    }

    protected MirrorRunnable(Parcel in) {
        resultCode = in.readInt();
        resultBundle = in.readBundle(getClass().getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(resultCode);
        dest.writeBundle(resultBundle);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected abstract void onMirrorRun() throws Exception;

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public Bundle getResultBundle() {
        return resultBundle;
    }

    /** Runs in the mirror helper when toMirror, else in this process. */
    public int start(boolean toMirror) {
        if (toMirror) {
            return start(Gaia32bit64bitProvider.MIRROR_URI);
        }
        Throwable error = runHere();
        if (error != null) {
            throw new GaiaMirrorRunnableException(getClass().getName() + " failed", error);
        }
        return resultCode;
    }

    /** Runs in the process of the provider behind uri. */
    public int start(Uri uri) {
        Bundle extras = new Bundle();
        extras.putParcelable(Gaia32bit64bitProvider.KEY_RUNNABLE, this);
        Bundle reply = ClientContext.get().getContext().getContentResolver()
                .call(uri, Gaia32bit64bitProvider.METHOD_RUN, null, extras);
        if (reply == null) {
            throw new GaiaMirrorRunnableException("no reply from " + uri, null);
        }
        reply.setClassLoader(getClass().getClassLoader());
        MirrorRunnable done = reply.getParcelable(Gaia32bit64bitProvider.KEY_RUNNABLE);
        if (done != null) {
            resultCode = done.resultCode;
            resultBundle = done.resultBundle;
        }
        Throwable error = (Throwable) reply.getSerializable(Gaia32bit64bitProvider.KEY_ERROR);
        if (error != null) {
            throw new GaiaMirrorRunnableException(getClass().getName() + " failed in " + uri, error);
        }
        return resultCode;
    }

    /** Runs the body here; returns what it threw, or null. */
    public Throwable runHere() {
        try {
            onMirrorRun();
            return null;
        } catch (Throwable e) {
            Logger.warn(LOG_TAG, getClass().getName() + " failed", e);
            return e;
        }
    }
}
