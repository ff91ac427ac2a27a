/*
 * Describes one virtual user and carries it across binder calls as a Parcelable. The public
 * constructor sets id, name, icon path and flags, leaving the serial number, times and partial at
 * zero or false; the parcel constructor reads the fields back in the order writeToParcel writes
 * them.
 */
package com.seltatra.gaia.os;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A virtual user, with the field names and flag values of android.content.pm.UserInfo.
 */
public class UserInfoG implements Parcelable {

    /** Same value as android.content.pm.UserInfo.FLAG_GUEST. */
    public static final int FLAG_GUEST = 4;

    public int id;
    public int serialNumber;
    public String name;
    public String iconPath;
    public int flags;
    public long creationTime;
    public long lastLoggedInTime;
    /**
     * Set while the user is being created or removed; such a user is not reported.
     */
    public boolean partial;

    public UserInfoG(int id, String name, String iconPath, int flags) {
        this.id = id;
        this.name = name;
        this.iconPath = iconPath;
        this.flags = flags;
    }

    /**
     * Must mirror writeToParcel field by field; adding a field to one without the other shifts
     * every later read.
     */
    protected UserInfoG(Parcel in) {
        id = in.readInt();
        serialNumber = in.readInt();
        name = in.readString();
        iconPath = in.readString();
        flags = in.readInt();
        creationTime = in.readLong();
        lastLoggedInTime = in.readLong();
        partial = in.readInt() != 0;
    }

    public boolean isGuest() {
        // Tests the guest bit alone, so flags 4 or 6 both count as guest while 2 does not.
        return (flags & FLAG_GUEST) == FLAG_GUEST;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(serialNumber);
        dest.writeString(name);
        dest.writeString(iconPath);
        // The parameter named flags shadows the field, hence this.flags; the write flags are not
        // stored.
        dest.writeInt(this.flags);
        dest.writeLong(creationTime);
        dest.writeLong(lastLoggedInTime);
        dest.writeInt(partial ? 1 : 0);
    }

    public static final Creator<UserInfoG> CREATOR = new Creator<UserInfoG>() {
        @Override
        public UserInfoG createFromParcel(Parcel in) {
            return new UserInfoG(in);
        }

        @Override
        public UserInfoG[] newArray(int size) {
            return new UserInfoG[size];
        }
    };
}
