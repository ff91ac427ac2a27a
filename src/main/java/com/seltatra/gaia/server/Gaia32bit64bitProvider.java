/*
 * Exchanges work with another process through ContentProvider.call() alone: the table operations
 * below do nothing and return null or 0, so every result travels in the reply Bundle. Each
 * authority is a package name followed by AUTHORITY_SUFFIX.
 */
package com.seltatra.gaia.server;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.helper.compat.bit32bit64.MirrorRunnable;
import com.seltatra.gaia.helper.utils.Logger;

/**
 * Runs a MirrorRunnable handed to call() in this process and returns it, with its result and
 * whatever it threw. The host declares it under PRIMARY_URI's authority, the other-ABI helper
 * package under SECONDARY_URI's.
 */
public class Gaia32bit64bitProvider extends ContentProvider {
    private static final String LOG_TAG = TagUtils.getTag(Gaia32bit64bitProvider.class);

    public static final String AUTHORITY_SUFFIX = ".gaia.mirror";
    public static final Uri PRIMARY_URI = Uri.parse("content://" + TagUtils.HOST_PKG + AUTHORITY_SUFFIX);
    public static final Uri SECONDARY_URI =
            Uri.parse("content://" + TagUtils.SECONDARY_HELPER_PKG + AUTHORITY_SUFFIX);
    /** The helper that runs the other ABI. */
    public static final Uri MIRROR_URI = SECONDARY_URI;

    public static final String METHOD_RUN = "run";
    public static final String METHOD_PING = "ping";
    public static final String KEY_RUNNABLE = "runnable";
    public static final String KEY_ERROR = "error";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle reply = new Bundle();
        if (METHOD_RUN.equals(method) && extras != null) {
            // A Bundle received over IPC is unparcelled on first access, so the loader has to be
            // set before getParcelable or the MirrorRunnable class cannot be resolved.
            extras.setClassLoader(getClass().getClassLoader());
            MirrorRunnable runnable = extras.getParcelable(KEY_RUNNABLE);
            Logger.debug(LOG_TAG, "run %s", runnable);
            // runHere() hands back what the task threw, or null; the object goes back in the reply
            // either way, carrying whatever state it reached in this process.
            Throwable error = runnable.runHere();
            reply.putParcelable(KEY_RUNNABLE, runnable);
            if (error != null) {
                reply.putSerializable(KEY_ERROR, error);
            }
        }
        // Any other method, METHOD_PING included, and a run call with no extras get this empty
        // Bundle.
        return reply;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
