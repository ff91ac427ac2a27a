package com.seltatra.gaia.helper.compat.bit32bit64;

import android.app.ActivityManager;
import android.content.Context;

import com.seltatra.gaia.client.ClientContext;

import java.util.ArrayList;
import java.util.List;

/** The host's running processes. */
public final class RunningProcessesCompat {

    private RunningProcessesCompat() {
    }

    /** A list the caller may change; empty when the platform gives none. */
    public static List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() {
        ActivityManager am = (ActivityManager) ClientContext.get().getHostContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        return processes == null ? new ArrayList<>() : new ArrayList<>(processes);
    }
}
