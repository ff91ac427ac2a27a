package com.seltatra.gaia.remote;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * State and outcome of one install, update or uninstall of a guest app. action is 1 for an
 * install, 2 for an update or reinstall and 3 for an uninstall. The operation is still proceeding
 * while no code is set.
 */
public class AppProceedInfo implements Parcelable {

    public enum Code {
        SUCCESS,
        CANCEL,
        FAIL,
        APK_INVALID,
        PROCESS_INTERRUPTED,
        UPDATE_NO_NEED,
        FILE_OP_ERROR,
        HELPER_NO_INSTALL,
        HELPER_NO_REL_START,
        DISK_NO_SPACE,
        OAT_NO_READABLE,
        OAT_GEN_FAIL,
        USE_LIBRARY_INSTALL_FAIL,
        REL_APP_NOT_EXIST,
        REL_APP_INSTALL_FAIL
    }

    public int action;
    /**
     * The second constructor value. Every caller passes -1 and nothing reads it.
     */
    public int extra;
    public Code code;
    public String msg;
    public ApkInfo apkInfo;
    private boolean notifiedFinish;

    public AppProceedInfo(int action, int extra) {
        this.action = action;
        this.extra = extra;
    }

    protected AppProceedInfo(Parcel in) {
        action = in.readInt();
        extra = in.readInt();
        String codeName = in.readString();
        code = (codeName == null ? null : Code.valueOf(codeName));
        msg = in.readString();
        apkInfo = in.readParcelable(ApkInfo.class.getClassLoader());
        notifiedFinish = in.readInt() != 0;
    }

    /**
     * Sets the final code and message on this object and returns it; callers rely on the change
     * being made in place.
     */
    public final AppProceedInfo make(Code code, String msg) {
        this.code = code;
        this.msg = msg;
        return this;
    }

    public final void success() {
        make(Code.SUCCESS, null);
    }

    /**
     * A version that is not newer counts as canceled, like CANCEL itself: neither is a failure.
     */
    public final boolean isCanceled() {
        return code == Code.CANCEL || code == Code.UPDATE_NO_NEED;
    }

    public final boolean isFailed() {
        return code != null && code != Code.SUCCESS && !isCanceled();
    }

    public final boolean isProceeding() {
        return code == null;
    }

    public final void setApkInfo(ApkInfo apkInfo) {
        this.apkInfo = apkInfo;
    }

    public final void setNotifiedFinish(boolean notifiedFinish) {
        this.notifiedFinish = notifiedFinish;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(action);
        dest.writeInt(extra);
        dest.writeString(code == null ? null : code.name());
        dest.writeString(msg);
        dest.writeParcelable(apkInfo, flags);
        dest.writeInt(notifiedFinish ? 1 : 0);
    }

    public static final Creator<AppProceedInfo> CREATOR = new Creator<AppProceedInfo>() {
        @Override
        public AppProceedInfo createFromParcel(Parcel in) {
            return new AppProceedInfo(in);
        }

        @Override
        public AppProceedInfo[] newArray(int size) {
            return new AppProceedInfo[size];
        }
    };
}
