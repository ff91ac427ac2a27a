/*
 * Records one bindService call from a client. RunningData.addConnection files this same instance
 * in the global, service, binding, client-process and, when set, activity lists, and
 * RunningData.removeConnection takes it out of each.
 */
package com.seltatra.gaia.server.am;

import com.seltatra.gaia.client.stub.IGuestServiceConnection;

/**
 * One bindService call: the guest connection, its flags and the activity it was bound from.
 */
public class ConnectionRecord {

    public final ServiceConnectionRecord binding;
    public final ActivityRecordG activity;
    public final IGuestServiceConnection conn;
    public final int flags;
    public boolean serviceDead;

    public ConnectionRecord(ServiceConnectionRecord binding, ActivityRecordG activity,
                            IGuestServiceConnection conn, int flags) {
        this.binding = binding;
        this.activity = activity;
        this.conn = conn;
        this.flags = flags;
    }

    @Override
    public String toString() {
        // binding must be non-null, since toString reads binding.service.
        return "ConnectionRecord{" + binding.service + " flags=0x" + Integer.toHexString(flags)
                + " dead=" + serviceDead + "}";
    }
}
