package com.seltatra.gaia.client;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.UserHandle;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.client.core.ProcessType;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.remote.GuestProcessInfo;

/**
 * The process this code runs in: its kind (host main, supervisor, guest stub, helper), its host
 * context and names. Built lazily from the current application on the first get().
 */
public final class ClientContext {
    private static final String LOG_TAG = TagUtils.getTag(ClientContext.class);

    /** Process name suffix of the supervisor (the process of GProcessSupervisorProvider). */
    public static final String SUPERVISOR_SUFFIX = ":x";
    /** Process name suffix of a guest stub process; the vpid follows. */
    public static final String STUB_SUFFIX = ":p";

    private static ClientContext instance;

    private final Context context;
    private final String processName;
    private final int processType;

    private ClientContext(Context context) {
        this.context = context;
        this.processName = currentProcessName();
        if (processName.equals(getSupervisorProcessName())) {
            processType = ProcessType.SUPERVISOR_MODE;
        } else if (parseVpid(processName) >= 0) {
            processType = ProcessType.GUEST_MODE;
        } else {
            processType = ProcessType.HOST_MODE;
        }
    }

    public static synchronized ClientContext get() {
        if (instance == null) {
            instance = new ClientContext(ActivityThread.currentApplication());
        }
        return instance;
    }

    private static String currentProcessName() {
        String name = Application.getProcessName();
        return name != null ? name : ActivityThread.currentApplication().getPackageName();
    }

    /** Reads the basic data the supervisor needs before its services start. */
    public static void initBasicData() {
        ClientContext ctx = get();
        Logger.debug(LOG_TAG, "initBasicData in %s, type %s", ctx.processName, ctx.processType);
    }

    /** The vpid of a stub process name ("host:pN" or "helper:pN"), or -1. */
    public static int parseVpid(String processTag) {
        if (processTag == null) {
            return -1;
        }
        int index = processTag.lastIndexOf(STUB_SUFFIX);
        if (index < 0) {
            return -1;
        }
        try {
            return Integer.parseInt(processTag.substring(index + STUB_SUFFIX.length()));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** A call to the supervisor failed: its process is gone, so this one cannot go on. */
    public static Object handleRemoteException(Throwable e) {
        Logger.warn(LOG_TAG, "remote call failed", e);
        throw new RuntimeException(e);
    }

    public Context getContext() {
        return context;
    }

    public Context getHostContext() {
        return context;
    }

    public PackageManager getPackageManager() {
        return context.getPackageManager();
    }

    public String getString(int resId, Object... args) {
        return getHostContext().getResources().getString(resId, args);
    }

    public Object getActivityThread() {
        return ActivityThread.currentActivityThread();
    }

    public GProcessClient getProcessClient() {
        return GProcessClient.getInstance();
    }

    public String getHostPackageName() {
        return context.getPackageName();
    }

    public String getProcessName() {
        return processName;
    }

    public String getCurrentProcessName() {
        return processName;
    }

    public String getSupervisorProcessName() {
        return getHostPackageName() + SUPERVISOR_SUFFIX;
    }

    public boolean isHostProcess() {
        return processType == ProcessType.HOST_MODE;
    }

    public boolean isHostServer() {
        return processType == ProcessType.SUPERVISOR_MODE;
    }

    public boolean isSupervisorProcess() {
        return processType == ProcessType.SUPERVISOR_MODE;
    }

    public boolean isGuestProcess() {
        return processType == ProcessType.GUEST_MODE;
    }

    public boolean isVerifyingAppLock() {
        return false;
    }

    /** The user id of the host app, as AppManager keeps it. */
    public String getUserId() {
        return String.valueOf(UserHandle.myUserId());
    }

    public int getHostUserId() {
        return UserHandle.myUserId();
    }

    /** The guest's virtual uid in a guest process, else -1. */
    public int getVirtualUid() {
        GuestProcessInfo info = isGuestProcess() ? GProcessClient.getInstance().getProcessInfo() : null;
        return info != null ? info.vuid : -1;
    }

    public int getVirtualUserId() {
        int vuid = getVirtualUid();
        return vuid >= 0 ? UserHandle.getUserId(vuid) : -1;
    }

    public boolean isAppInstalled(String pkg) {
        try {
            context.getPackageManager().getApplicationInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
