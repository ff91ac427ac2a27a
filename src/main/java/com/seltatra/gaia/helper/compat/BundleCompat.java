/*
 * Thin wrappers that store and fetch an IBinder under a key, delegating straight to Bundle's own
 * putBinder and getBinder.
 */
package com.seltatra.gaia.helper.compat;

import android.os.Bundle;
import android.os.IBinder;

/**
 * Binder values in a Bundle.
 */
public final class BundleCompat {

    private BundleCompat() {
    }

    public static void putBinder(Bundle bundle, String key, IBinder binder) {
        bundle.putBinder(key, binder);
    }

    public static IBinder getBinder(Bundle bundle, String key) {
        return bundle.getBinder(key);
    }
}
