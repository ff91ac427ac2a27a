package com.seltatra.gaia.remote;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.seltatra.gaia.client.ClientContext;

/**
 * An apk to install: its package name, the base apk path, the split apks and, read on demand, its
 * PackageInfo.
 */
public class ApkInfo implements Parcelable {

    public String pkgName;
    public String apkPath;
    /**
     * The path the apk had before it was copied to a temporary place, or null.
     */
    public String apkPathOrig;
    public String[] splitApk;
    public boolean isSystemApp;
    private PackageInfo packageInfo;

    public ApkInfo(String pkgName, String apkPath, boolean isSystemApp) {
        this.pkgName = pkgName;
        this.apkPath = apkPath;
        this.isSystemApp = isSystemApp;
    }

    public ApkInfo(String pkgName, String apkPath, String[] splitApk) {
        this.pkgName = pkgName;
        this.apkPath = apkPath;
        this.splitApk = splitApk;
    }

    protected ApkInfo(Parcel in) {
        pkgName = in.readString();
        apkPath = in.readString();
        apkPathOrig = in.readString();
        splitApk = in.createStringArray();
        isSystemApp = in.readInt() != 0;
        packageInfo = in.readParcelable(PackageInfo.class.getClassLoader());
    }

    /**
     * @return null if the file cannot be read as an apk
     */
    public static ApkInfo getApkInfo(String path) {
        return getApkInfo(path, false);
    }

    /**
     * @return null if the file cannot be read as an apk
     */
    public static ApkInfo getApkInfo(String path, boolean isSystemApp) {
        PackageInfo info = ClientContext.get().getPackageManager().getPackageArchiveInfo(path, 0);
        if (info == null) {
            return null;
        }
        ApkInfo apkInfo = new ApkInfo(info.packageName, path, isSystemApp);
        apkInfo.packageInfo = info;
        return apkInfo;
    }

    /**
     * The copy of the package installed on the device.
     *
     * @return null if the device lacks the package
     */
    public static ApkInfo getApkInfoSys(String pkgName) {
        PackageInfo info;
        try {
            info = ClientContext.get().getPackageManager().getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        boolean isSystemApp = (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        ApkInfo apkInfo = new ApkInfo(pkgName, info.applicationInfo.sourceDir, isSystemApp);
        apkInfo.packageInfo = info;
        return apkInfo;
    }

    /**
     * Reads the PackageInfo from apkPath unless it is already held.
     */
    public final void ensureCached() {
        if (packageInfo == null) {
            packageInfo = ClientContext.get().getPackageManager().getPackageArchiveInfo(apkPath, 0);
        }
    }

    public final PackageInfo getPackageInfo() {
        ensureCached();
        return packageInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pkgName);
        dest.writeString(apkPath);
        dest.writeString(apkPathOrig);
        dest.writeStringArray(splitApk);
        dest.writeInt(isSystemApp ? 1 : 0);
        dest.writeParcelable(packageInfo, flags);
    }

    public static final Creator<ApkInfo> CREATOR = new Creator<ApkInfo>() {
        @Override
        public ApkInfo createFromParcel(Parcel in) {
            return new ApkInfo(in);
        }

        @Override
        public ApkInfo[] newArray(int size) {
            return new ApkInfo[size];
        }
    };
}
