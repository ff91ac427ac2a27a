package com.seltatra.gaia.remote;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Description of a guest task, returned by the activity service for a task id. No caller reads a
 * member of it yet, so it carries none.
 */
public class GaiaTaskInfo implements Parcelable {

    public GaiaTaskInfo() {
    }

    protected GaiaTaskInfo(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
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
