/*
 * Tracks guest PendingIntents in three maps, and every method is synchronized on the manager.
 * createRecord files a record by uuid. addPendingIntent then links the host PendingIntent's binder
 * to that record, and addPendingIntentSend keeps the latest send parameters for each binder.
 * Lookups by binder go from binder to uuid to record, and removeRecord drops the binder's entries
 * from all three maps.
 */
package com.seltatra.gaia.server.am;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.helper.utils.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * The guest PendingIntents: records by uuid, the host PendingIntent's binder to its uuid, and the
 * last send parameters by binder.
 */
public class PendingIntentManager {

    private static final String LOG_TAG = TagUtils.getTag(PendingIntentManager.class);

    /**
     * Holds each record from createRecord onward; records leave only through removeRecord, which
     * is called with their linked binder.
     */
    private final Map<String, PendingIntentRecord> recordsByUuid = new HashMap<>();
    private final Map<IBinder, String> uuidsByBinder = new HashMap<>();
    private final Map<IBinder, PendingIntentRecord.PendingIntentSender> senders = new HashMap<>();

    public PendingIntentManager() {
    }

    public synchronized PendingIntentRecord createRecord(int type, int vuid, String packageName, String resolvedType,
                                                         int requestCode, Intent[] intents, String[] resolvedTypes,
                                                         int flags) {
        PendingIntentRecord record = new PendingIntentRecord(type, vuid, packageName, resolvedType, requestCode,
                intents, resolvedTypes, flags);
        recordsByUuid.put(record.getUuid(), record);
        return record;
    }

    public synchronized void addPendingIntent(String uuid, String packageName, IBinder binder, PendingIntent pendingIntent) {
        // A uuid that createRecord did not make is logged and ignored. The binder then stays
        // unlinked, and getRecord returns null for it.
        PendingIntentRecord record = recordsByUuid.get(uuid);
        if (record == null) {
            Logger.warn(LOG_TAG, "addPendingIntent: no record for uuid=%s pkg=%s", uuid, packageName);
            return;
        }
        record.binder = binder;
        record.pendingIntent = pendingIntent;
        uuidsByBinder.put(binder, uuid);
    }

    public synchronized void addPendingIntentSend(IBinder binder, Intent fillIn, String resolvedType, IBinder resultTo,
                                                  String resultWho, int requestCode, int flagsMask, int flagsValues,
                                                  Bundle options) {
        // Replaces any earlier sender for the binder, and stores it even when the binder is linked
        // to no record.
        senders.put(binder, new PendingIntentRecord.PendingIntentSender(fillIn, resolvedType, resultTo, resultWho,
                requestCode, flagsMask, flagsValues, options));
    }

    public synchronized void removeRecord(IBinder binder) {
        // The sender is dropped even for a binder that was never linked to a uuid.
        String uuid = uuidsByBinder.remove(binder);
        senders.remove(binder);
        if (uuid != null) {
            recordsByUuid.remove(uuid);
        }
    }

    public synchronized PendingIntentRecord getRecord(IBinder binder) {
        String uuid = uuidsByBinder.get(binder);
        return uuid == null ? null : recordsByUuid.get(uuid);
    }

    public synchronized PendingIntentRecord getRecordByUuid(String uuid) {
        return uuid == null ? null : recordsByUuid.get(uuid);
    }

    public synchronized PendingIntentRecord.PendingIntentSender getSender(IBinder binder) {
        return binder == null ? null : senders.get(binder);
    }

    public synchronized PendingIntentRecord.PendingIntentSender getSenderByUuid(String uuid) {
        PendingIntentRecord record = getRecordByUuid(uuid);
        // Stays null until addPendingIntent has set the record's binder and a send has been stored
        // for that binder.
        return record == null || record.binder == null ? null : senders.get(record.binder);
    }
}
