package com.seltatra.gaia.server.am;

import android.os.IBinder;
import android.os.IInterface;
import android.util.ArraySet;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.client.GuestProcessClient;
import com.seltatra.gaia.client.IGuestClient;
import com.seltatra.gaia.client.ProcessClientStub;
import com.seltatra.gaia.os.GaiaUserHandle;

import java.util.HashSet;
import java.util.Set;

/**
 * A process the supervisor knows: a guest process in a stub slot (vpid >= 0), or a host process
 * (main, helper32/64, supervisor) with vpid -1.
 */
public class ProcessRecordG {

    public final String packageName;
    public final String processName;
    public final int vuid;
    public final int vpid;
    public final int vuserId;
    /** The uid the guest sees for this process. */
    public final int uid;
    public int pid = -1;
    /** Packages running in this process. */
    public final Set<String> packages = new HashSet<>();
    /** A launcher start parked until the guest app is bound (onGuestAppBound starts it). */
    public ActivityRecordG pendingActivity;
    /** Service connections bound from this process. */
    public final ArraySet<ConnectionRecord> connections = new ArraySet<>();

    private String clientProcessName;
    private IGuestClient client;
    private ProcessClientStub serviceClient;
    private IInterface appThread;
    private volatile boolean released;
    private volatile boolean resumed;
    private volatile boolean shown;

    public ProcessRecordG(String packageName, String processName, int vuid, int vpid) {
        this.packageName = packageName;
        this.processName = processName;
        this.vuid = vuid;
        this.vpid = vpid;
        this.vuserId = GaiaUserHandle.getVuserId(vuid);
        this.uid = vuid;
        packages.add(packageName);
    }

    public void attach(int pid, String clientProcessName, GuestProcessClient processClient,
                       ProcessClientStub serviceClient, IInterface appThread) {
        this.pid = pid;
        this.clientProcessName = clientProcessName;
        // the process client's binder also serves IGuestClient
        this.client = IGuestClient.Stub.asInterface(processClient.asBinder());
        this.serviceClient = serviceClient;
        this.appThread = appThread;
        this.released = false;
    }

    public void release() {
        released = true;
        client = null;
        serviceClient = null;
        appThread = null;
    }

    public boolean isAlive() {
        IGuestClient client = this.client;
        return !released && client != null && client.asBinder().isBinderAlive();
    }

    /** The guest app has bound (see GProcessSupervisorProvider.resumeProcess). */
    public boolean isReady() {
        return resumed && isAlive();
    }

    /** The stub slot, which tells processes apart while they run. */
    public int getId() {
        return vpid;
    }

    public int getPid() {
        return pid;
    }

    public IGuestClient getClient() {
        return client;
    }

    public IBinder getClientBinder() {
        IGuestClient client = getClient();
        return client == null ? null : client.asBinder();
    }

    public ProcessClientStub getServiceClient() {
        return serviceClient;
    }

    public String getClientProcessName() {
        return clientProcessName;
    }

    public boolean isGuest() {
        return vpid >= 0;
    }

    public boolean isHostMain() {
        return vpid < 0 && TagUtils.getPrimaryProcName().equals(processName);
    }

    public boolean isResumed() {
        return resumed;
    }

    public void markResumed() {
        resumed = true;
    }

    public boolean isShown() {
        return shown;
    }

    public void markShown() {
        shown = true;
    }

    @Override
    public String toString() {
        return "ProcessRecordG{" + processName + " pkg=" + packageName + " vuid=" + vuid
                + " vpid=" + vpid + " pid=" + pid + (released ? " released" : "") + "}";
    }
}
