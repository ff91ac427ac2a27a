/*
 * Calls a ContentProvider method by authority and turns any exception into a null result. Both
 * public methods share callProvider. call logs the failure with the method and authority, while
 * callQuietly drops it. A null return can therefore mean a failure or a provider that itself
 * returned null.
 */
package com.seltatra.commons.provider;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.helper.utils.Logger;

/**
 * ContentProvider.call by authority. A failed call returns null.
 */
public final class ProviderCalls {
    private static final String LOG_TAG = TagUtils.getTag(ProviderCalls.class);

    private ProviderCalls() {
    }

    public static Bundle call(Context context, String authority, String method, String arg, Bundle extras) {
        try {
            return callProvider(context, authority, method, arg, extras);
        } catch (Exception e) {
            Logger.error(LOG_TAG, "call " + method + " on " + authority + " failed", e);
            return null;
        }
    }

    /** Like call, without logging the failure. */
    public static Bundle callQuietly(Context context, String authority, String method, String arg, Bundle extras) {
        try {
            return callProvider(context, authority, method, arg, extras);
        } catch (Exception e) {
            return null;
        }
    }

    private static Bundle callProvider(Context context, String authority, String method, String arg, Bundle extras) {
        Uri uri = Uri.parse("content://" + authority);
        return context.getContentResolver().call(uri, method, arg, extras);
    }
}
