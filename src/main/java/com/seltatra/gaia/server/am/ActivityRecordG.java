package com.seltatra.gaia.server.am;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;

import com.seltatra.gaia.helper.utils.ComponentUtils;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One guest activity as the activity manager tracks it, from the start request to its destroy.
 * The stub activity that hosts it reports back with {@link #uuid}; from then on it is found by its
 * {@link #token}.
 */
public class ActivityRecordG {

    /** CREATING and CREATED are the live states (see {@link RunningData#isAlive}). */
    public enum Status {
        CREATING, CREATED, STOPPING, FINISHING, FINISHED, DESTROYING, DESTROYED
    }

    public final Intent intent;
    public final ActivityInfo info;
    public ActivityRecordG resultRecord;
    public final ActivityRecordG sourceRecord;
    public final String resultWho;
    public final int requestCode;
    public final Bundle options;
    public final int vuserId;
    public final ComponentName component;
    public final int launchMode;
    public final String uuid = UUID.randomUUID().toString();

    public IBinder resultTo;
    public ProcessRecordG process;
    public TaskRecord task;
    public Intent stubIntent;
    public IBinder token;
    /** Null until the stub activity reports that it is being created. */
    public Status status;
    /** Set when a clear or reorder has picked this activity to be finished. */
    public boolean marked;

    /** Service connections bound from this activity; removed with it (copy-on-write: removal happens while iterating). */
    public final List<ConnectionRecord> connections = new CopyOnWriteArrayList<>();

    private boolean launchGuest;

    public ActivityRecordG(Intent intent, ActivityInfo info, ActivityRecordG resultRecord, ActivityRecordG sourceRecord,
                           String resultWho, int requestCode, Bundle options, int vuserId) {
        this.intent = intent;
        this.info = info;
        this.resultRecord = resultRecord;
        this.sourceRecord = sourceRecord;
        this.resultWho = resultWho;
        this.requestCode = requestCode;
        this.options = options;
        this.vuserId = vuserId;
        this.component = ComponentUtils.toComponentName(info);
        this.launchMode = info.launchMode;
    }

    /** Marks a start from the launcher entry. */
    public void markLaunchGuest() {
        launchGuest = true;
    }

    /**
     * A launcher start may wait until its freshly started process has bound the guest app
     * (onGuestAppBound starts the parked record).
     */
    public boolean isDeferrable() {
        return launchGuest;
    }

    public boolean hasProcess() {
        return process != null;
    }

    @Override
    public String toString() {
        return "ActivityRecordG{" + component + " uuid=" + uuid + " status=" + status
                + " task=" + (task == null ? -1 : task.taskId) + " vuserId=" + vuserId + "}";
    }
}
