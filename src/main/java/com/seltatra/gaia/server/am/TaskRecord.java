package com.seltatra.gaia.server.am;

import android.content.pm.ActivityInfo;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A system task that hosts guest activities, keyed by the real task id the stub reported.
 * {@link #activities} runs from the bottom (first added) to the top (last added).
 */
public class TaskRecord {

    public final int taskId;
    public final ActivityRecordG rootActivity;
    public final Deque<ActivityRecordG> activities = new ArrayDeque<>();

    /** The root is not added to {@link #activities} here: the caller adds it. */
    public TaskRecord(int taskId, ActivityRecordG root) {
        this.taskId = taskId;
        this.rootActivity = root;
    }

    /** The last added activity that is still live, or null. */
    public ActivityRecordG getTopActivity() {
        return RunningData.findTopActivity(this, null, ActivityRecordG.Status.STOPPING.ordinal());
    }

    /** A task rooted in a singleInstance activity takes no other activity. */
    public boolean canAddActivity(ActivityRecordG record) {
        return rootActivity == null || rootActivity.launchMode != ActivityInfo.LAUNCH_SINGLE_INSTANCE;
    }

    @Override
    public String toString() {
        return "TaskRecord{" + taskId + " root=" + (rootActivity == null ? null : rootActivity.component)
                + " size=" + activities.size() + "}";
    }
}
