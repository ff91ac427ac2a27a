package com.seltatra.gaia.remote;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Identity of a guest process: its virtual uid, the stub slot (vpid) it runs in, and the guest
 * process and package names. The supervisor sends it to the process when the process attaches.
 */
public class GuestProcessInfo implements Parcelable {

    public int vuid;
    public int vpid;
    public String processName;
    public String packageName;

    public GuestProcessInfo() {
    }

    protected GuestProcessInfo(Parcel in) {
        vuid = in.readInt();
        vpid = in.readInt();
        processName = in.readString();
        packageName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(vuid);
        dest.writeInt(vpid);
        dest.writeString(processName);
        dest.writeString(packageName);
    }

    public static final Creator<GuestProcessInfo> CREATOR = new Creator<GuestProcessInfo>() {
        @Override
        public GuestProcessInfo createFromParcel(Parcel in) {
            return new GuestProcessInfo(in);
        }

        @Override
        public GuestProcessInfo[] newArray(int size) {
            return new GuestProcessInfo[size];
        }
    };
}
