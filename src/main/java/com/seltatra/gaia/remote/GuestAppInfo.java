/*
 * Parcels a guest app's package name and nothing else, so across a binder it is a single string.
 */
package com.seltatra.gaia.remote;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Description of an installed guest app, as handed to app observers. PackageG.getAppInfo() makes
 * it.
 */
public class GuestAppInfo implements Parcelable {

    public String packageName;

    public GuestAppInfo() {
    }

    /**
     * Reads back the one string writeToParcel wrote; a null packageName crosses as null and comes
     * back as null.
     */
    protected GuestAppInfo(Parcel in) {
        packageName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
    }

    /**
     * The app service's proxy calls this only after reading a nonzero marker int; a null result is
     * that zero marker, not an empty object.
     */
    public static final Creator<GuestAppInfo> CREATOR = new Creator<GuestAppInfo>() {
        @Override
        public GuestAppInfo createFromParcel(Parcel in) {
            return new GuestAppInfo(in);
        }

        @Override
        public GuestAppInfo[] newArray(int size) {
            return new GuestAppInfo[size];
        }
    };
}
