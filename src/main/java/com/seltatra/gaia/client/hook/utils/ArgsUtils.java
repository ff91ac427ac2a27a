package com.seltatra.gaia.client.hook.utils;

import com.seltatra.gaia.client.ClientContext;
import com.seltatra.gaia.client.GuestProcessBootstrap;

/**
 * Argument fixes shared by hooks.
 */
public final class ArgsUtils {

    private ArgsUtils() {
    }

    /**
     * Replaces, in place, each argument naming the guest app's package with the host package, the
     * package the system knows this process by. Nothing changes before the guest app is bound.
     */
    public static void fixArgs(Object[] args) {
        if (args == null) {
            return;
        }
        String guestPkg = GuestProcessBootstrap.getInstance().getPackageName();
        if (guestPkg == null) {
            return;
        }
        String hostPkg = ClientContext.get().getHostPackageName();
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof String && args[i].equals(guestPkg)) {
                args[i] = hostPkg;
            }
        }
    }
}
