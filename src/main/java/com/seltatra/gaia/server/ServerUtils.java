package com.seltatra.gaia.server;

import android.os.IInterface;

/**
 * Helpers for binders that the supervisor hands out.
 */
public final class ServerUtils {

    private ServerUtils() {
    }

    public static boolean isBinderAlive(IInterface remote) {
        return remote.asBinder().isBinderAlive();
    }
}
