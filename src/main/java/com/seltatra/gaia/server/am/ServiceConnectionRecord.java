/*
 * Groups the ConnectionRecord entries that one client process holds on one intent binding of a
 * service. The service, the binding and the client are fixed when the record is built, and only
 * the connections list changes afterwards.
 */
package com.seltatra.gaia.server.am;

import java.util.ArrayList;

/**
 * The bindings of one client process to one service intent (the platform's AppBindRecord).
 */
public class ServiceConnectionRecord {

    public final ServiceRecord service;
    public final IntentBindingRecord intentBinding;
    public final ProcessRecordG client;
    public final ArrayList<ConnectionRecord> connections = new ArrayList<>();

    public ServiceConnectionRecord(ServiceRecord service, IntentBindingRecord intentBinding, ProcessRecordG client) {
        this.service = service;
        this.intentBinding = intentBinding;
        this.client = client;
    }

    @Override
    public String toString() {
        return "ServiceConnectionRecord{" + service + " client=" + client + "}";
    }
}
