package com.seltatra.gaia.client.core;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.client.ClientContext;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.naked.metadata.android.content.pm.ApplicationInfoCAG;
import com.seltatra.gaia.server.Gaia32bit64bitProvider;

import java.util.Arrays;

/**
 * Brings up the helper process that runs the host's other ABI (the mirror), and tells which
 * packages the host or the mirror can run.
 */
public class MirrorController {
    private static final String LOG_TAG = TagUtils.getTag(MirrorController.class);

    private static final MirrorController INSTANCE = new MirrorController();

    private static volatile boolean running;

    public static MirrorController getInstance() {
        return INSTANCE;
    }

    /**
     * Enabling brings the mirror up ahead of the guest that will run in it. The install path
     * (GaiaAppManagerService) calls start before any mirror guest has enabled it, so start is not
     * gated on this.
     */
    public static void setEnabled(boolean enabled) {
        if (enabled) {
            start(!TagUtils.IS_64BIT_HOST);
        }
    }

    /** Starts the process for that ABI; the host's own ABI runs in the host, which is up. */
    public static void start(boolean is64bit) {
        if (is64bit == TagUtils.IS_64BIT_HOST) {
            return;
        }
        try {
            Bundle reply = ClientContext.get().getContext().getContentResolver()
                    .call(Gaia32bit64bitProvider.MIRROR_URI, Gaia32bit64bitProvider.METHOD_PING, null, null);
            running = reply != null;
        } catch (RuntimeException e) {
            Logger.warn(LOG_TAG, "mirror did not answer", e);
            running = false;
        }
    }

    /** Whether the mirror answered the last start. */
    public static boolean isRunning() {
        return running;
    }

    /**
     * True when the package is installed on the device and its ABI runs in the host or, when the
     * helper is installed, in the mirror. An app with no native libraries always can.
     */
    public boolean isPackageSupported(String pkg) {
        ApplicationInfo info;
        try {
            info = ClientContext.get().getPackageManager().getApplicationInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        String abi = (String) ApplicationInfoCAG.L21.primaryCpuAbi().get(info);
        if (abi == null) {
            return true;
        }
        String[] hostAbis = TagUtils.IS_64BIT_HOST ? Build.SUPPORTED_64_BIT_ABIS : Build.SUPPORTED_32_BIT_ABIS;
        if (Arrays.asList(hostAbis).contains(abi)) {
            return true;
        }
        String[] mirrorAbis = TagUtils.IS_64BIT_HOST ? Build.SUPPORTED_32_BIT_ABIS : Build.SUPPORTED_64_BIT_ABIS;
        return Arrays.asList(mirrorAbis).contains(abi)
                && ClientContext.get().isAppInstalled(TagUtils.SECONDARY_HELPER_PKG);
    }
}
