package com.seltatra.gaia.server.am;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;
import android.util.ArrayMap;

import java.util.ArrayList;

/**
 * One guest service. The record is itself the service token that guest processes hold (it is a
 * Binder), as the platform's ServiceRecord is.
 */
public class ServiceRecord extends Binder {

    public final ServiceInfo serviceInfo;
    public final int vpid;

    public ProcessRecordG app;
    public long createTime;
    public boolean startRequested;
    public long lastActivity;
    public boolean destroying;
    public int foregroundId;
    public Notification foregroundNotification;

    /** Connections by the guest connection's binder. */
    public final ArrayMap<IBinder, ArrayList<ConnectionRecord>> connections = new ArrayMap<>();
    public final ArrayMap<Intent.FilterComparison, IntentBindingRecord> bindings = new ArrayMap<>();

    private int lastStartId;

    public ServiceRecord(ServiceInfo serviceInfo, int vpid) {
        this.serviceInfo = serviceInfo;
        this.vpid = vpid;
    }

    /** @return false when the process has no client to create the service in */
    public boolean attachProcess(ProcessRecordG process) {
        if (process.getClient() == null) {
            return false;
        }
        app = process;
        return true;
    }

    public int makeNextStartId() {
        lastStartId++;
        if (lastStartId < 1) {
            lastStartId = 1;
        }
        return lastStartId;
    }

    public int getLastStartId() {
        return lastStartId;
    }

    @Override
    public String toString() {
        return "ServiceRecord{" + serviceInfo.packageName + "/" + serviceInfo.name + " vpid=" + vpid
                + " app=" + app + "}";
    }

    /** One start request, as delivered to onStartCommand. */
    public static final class StartItem {
        public final int id;
        public final ServiceRecord sr;
        public final Intent intent;
        public final int vuserId;

        public StartItem(int id, ServiceRecord sr, Intent intent, int vuserId) {
            this.id = id;
            this.sr = sr;
            this.intent = intent;
            this.vuserId = vuserId;
        }

        @Override
        public String toString() {
            return "StartItem{id=" + id + " intent=" + intent + " vuserId=" + vuserId + "}";
        }
    }
}
