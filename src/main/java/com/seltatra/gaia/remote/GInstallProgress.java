package com.seltatra.gaia.remote;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Progress of one package's install, from 0 to 1. Each install stage sets a band (from, to) with
 * the time it is expected to take and the time it started; copy stages also set the progress
 * inside their band as bytes arrive.
 */
public class GInstallProgress implements Parcelable {

    private String pkgName;
    private float progress;
    private float bandFrom;
    private float bandTo;
    private long bandExpectedMillis;
    private long bandStartMillis;
    /**
     * The last argument of setProgresses. Every caller passes true.
     */
    private boolean bandAdvance;
    private boolean proceedEnd;

    public GInstallProgress() {
    }

    protected GInstallProgress(Parcel in) {
        pkgName = in.readString();
        progress = in.readFloat();
        bandFrom = in.readFloat();
        bandTo = in.readFloat();
        bandExpectedMillis = in.readLong();
        bandStartMillis = in.readLong();
        bandAdvance = in.readInt() != 0;
        proceedEnd = in.readInt() != 0;
    }

    public final String getPkgName() {
        return pkgName;
    }

    public final void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    /**
     * Back to the start for a new install of the same package; the package name is kept.
     */
    public final void reset() {
        progress = 0f;
        bandFrom = 0f;
        bandTo = 0f;
        bandExpectedMillis = 0;
        bandStartMillis = 0;
        bandAdvance = false;
        proceedEnd = false;
    }

    public final void setProgresses(float from, float to, long expectedMillis, boolean advance) {
        this.bandFrom = from;
        this.bandTo = to;
        this.bandExpectedMillis = expectedMillis;
        this.bandAdvance = advance;
        this.bandStartMillis = System.currentTimeMillis();
        this.progress = from;
    }

    public final void setProgress(float progress) {
        this.progress = progress;
    }

    public final void setProceedEnd(boolean proceedEnd) {
        this.proceedEnd = proceedEnd;
    }

    /**
     * Copies every value but the package name from another instance.
     */
    public final void updProgress(GInstallProgress other) {
        this.progress = other.progress;
        this.bandFrom = other.bandFrom;
        this.bandTo = other.bandTo;
        this.bandExpectedMillis = other.bandExpectedMillis;
        this.bandStartMillis = other.bandStartMillis;
        this.bandAdvance = other.bandAdvance;
        this.proceedEnd = other.proceedEnd;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pkgName);
        dest.writeFloat(progress);
        dest.writeFloat(bandFrom);
        dest.writeFloat(bandTo);
        dest.writeLong(bandExpectedMillis);
        dest.writeLong(bandStartMillis);
        dest.writeInt(bandAdvance ? 1 : 0);
        dest.writeInt(proceedEnd ? 1 : 0);
    }

    public static final Creator<GInstallProgress> CREATOR = new Creator<GInstallProgress>() {
        @Override
        public GInstallProgress createFromParcel(Parcel in) {
            return new GInstallProgress(in);
        }

        @Override
        public GInstallProgress[] newArray(int size) {
            return new GInstallProgress[size];
        }
    };
}
