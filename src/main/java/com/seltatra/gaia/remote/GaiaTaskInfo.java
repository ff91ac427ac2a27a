package com.seltatra.gaia.remote;

import android.content.ComponentName;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Description of a guest task, returned by the activity service for a task id: its id, its bottom
 * and top activities and how many activities it holds.
 */
public class GaiaTaskInfo implements Parcelable {

    public int taskId;
    public ComponentName baseActivity;
    public ComponentName topActivity;
    public int numActivities;

    public GaiaTaskInfo() {
    }

    protected GaiaTaskInfo(Parcel in) {
        taskId = in.readInt();
        baseActivity = ComponentName.readFromParcel(in);
        topActivity = ComponentName.readFromParcel(in);
        numActivities = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(taskId);
        ComponentName.writeToParcel(baseActivity, dest);
        ComponentName.writeToParcel(topActivity, dest);
        dest.writeInt(numActivities);
    }

    public static final Creator<GaiaTaskInfo> CREATOR = new Creator<GaiaTaskInfo>() {
        @Override
        public GaiaTaskInfo createFromParcel(Parcel in) {
            return new GaiaTaskInfo(in);
        }

        @Override
        public GaiaTaskInfo[] newArray(int size) {
            return new GaiaTaskInfo[size];
        }
    };
}
