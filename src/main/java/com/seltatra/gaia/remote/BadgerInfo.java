/*
 * Carries a package name and its badge count across a binder as a plain Parcelable.
 */
package com.seltatra.gaia.remote;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The badge count a guest package shows on its launcher icon.
 */
public class BadgerInfo implements Parcelable {

    public String packageName;
    public int badgerCount;

    public BadgerInfo() {
    }

    /**
     * Reads the name and then the count, the order writeToParcel uses; a field added to one side
     * must sit at the same position on the other, or every later read shifts.
     */
    protected BadgerInfo(Parcel in) {
        packageName = in.readString();
        badgerCount = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeInt(badgerCount);
    }

    public static final Creator<BadgerInfo> CREATOR = new Creator<BadgerInfo>() {
        @Override
        public BadgerInfo createFromParcel(Parcel in) {
            return new BadgerInfo(in);
        }

        @Override
        public BadgerInfo[] newArray(int size) {
            return new BadgerInfo[size];
        }
    };
}
