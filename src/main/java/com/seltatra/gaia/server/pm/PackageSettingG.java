package com.seltatra.gaia.server.pm;

import android.os.Parcel;

import com.seltatra.gaia.helper.io.GFile;

import java.util.Map;
import java.util.TreeMap;

/**
 * The saved record of an installed guest package: where its files are, how it was installed, its
 * app id, its state, and the virtual users that have it (with whether each has launched it).
 */
public class PackageSettingG {

    public String packageName;
    public String srcPath;
    public String[] splitSrcPaths;
    public String appPath;
    public String apkPath;
    public String libPath;
    public String dataPath;
    public String[] splitCodePaths;
    public String[] dexFilePaths;
    public String primaryAbi;
    public String secondaryAbi;
    public String runningAbi;
    public String[] supportedAbis;
    public boolean useSystem;
    public boolean useSystemApk;
    public boolean useSystemOat;
    public boolean hasDexExt;
    public boolean launchable;
    public int appId;
    public long firstInstallTime;
    public long lastUpdateTime;

    // The PackageG state, kept here so that it survives a restart.
    PackageG.State state = PackageG.State.DEFAULT;
    PackageG.StateCode stateCode = PackageG.StateCode.DEFAULT;
    String stateMsg;
    int stateFlags;

    // Virtual users that have the package, each with its "launched" mark.
    private final TreeMap<Integer, Boolean> userLaunched = new TreeMap<>();

    public PackageSettingG() {
    }

    /** Still in the legacy layout, so its files have to move first. */
    public boolean isNeedMigrate() {
        return appPath != null && new GFile(appPath).isLegacy();
    }

    public boolean isInstalledInMirror() {
        return appPath != null && new GFile(appPath).isMirror();
    }

    public synchronized int[] getVuserIds() {
        int[] ids = new int[userLaunched.size()];
        int i = 0;
        for (Integer id : userLaunched.keySet()) {
            ids[i++] = id;
        }
        return ids;
    }

    synchronized boolean hasUser(int userId) {
        return userLaunched.containsKey(userId);
    }

    synchronized void addUser(int userId) {
        if (!userLaunched.containsKey(userId)) {
            userLaunched.put(userId, false);
        }
    }

    synchronized void removeUser(int userId) {
        userLaunched.remove(userId);
    }

    public synchronized boolean isLaunched(int userId) {
        Boolean launched = userLaunched.get(userId);
        return launched != null && launched;
    }

    public synchronized void setLaunched(int userId, boolean launched) {
        userLaunched.put(userId, launched);
    }

    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(srcPath);
        dest.writeStringArray(splitSrcPaths);
        dest.writeString(appPath);
        dest.writeString(apkPath);
        dest.writeString(libPath);
        dest.writeString(dataPath);
        dest.writeStringArray(splitCodePaths);
        dest.writeStringArray(dexFilePaths);
        dest.writeString(primaryAbi);
        dest.writeString(secondaryAbi);
        dest.writeString(runningAbi);
        dest.writeStringArray(supportedAbis);
        dest.writeInt(useSystem ? 1 : 0);
        dest.writeInt(useSystemApk ? 1 : 0);
        dest.writeInt(useSystemOat ? 1 : 0);
        dest.writeInt(hasDexExt ? 1 : 0);
        dest.writeInt(launchable ? 1 : 0);
        dest.writeInt(appId);
        dest.writeLong(firstInstallTime);
        dest.writeLong(lastUpdateTime);
        dest.writeInt(state.ordinal());
        dest.writeInt(stateCode.ordinal());
        dest.writeString(stateMsg);
        dest.writeInt(stateFlags);
        dest.writeInt(userLaunched.size());
        for (Map.Entry<Integer, Boolean> e : userLaunched.entrySet()) {
            dest.writeInt(e.getKey());
            dest.writeInt(e.getValue() ? 1 : 0);
        }
    }

    /**
     * Only one layout exists so far, so every version reads the same fields; the version is
     * passed so that a later layout can still read the older files.
     */
    PackageSettingG(Parcel in, int version) {
        packageName = in.readString();
        srcPath = in.readString();
        splitSrcPaths = in.createStringArray();
        appPath = in.readString();
        apkPath = in.readString();
        libPath = in.readString();
        dataPath = in.readString();
        splitCodePaths = in.createStringArray();
        dexFilePaths = in.createStringArray();
        primaryAbi = in.readString();
        secondaryAbi = in.readString();
        runningAbi = in.readString();
        supportedAbis = in.createStringArray();
        useSystem = in.readInt() != 0;
        useSystemApk = in.readInt() != 0;
        useSystemOat = in.readInt() != 0;
        hasDexExt = in.readInt() != 0;
        launchable = in.readInt() != 0;
        appId = in.readInt();
        firstInstallTime = in.readLong();
        lastUpdateTime = in.readLong();
        state = PackageG.State.values()[in.readInt()];
        stateCode = PackageG.StateCode.values()[in.readInt()];
        stateMsg = in.readString();
        stateFlags = in.readInt();
        int users = in.readInt();
        while (users-- > 0) {
            int userId = in.readInt();
            userLaunched.put(userId, in.readInt() != 0);
        }
    }

    public static final VersionedCreator CREATOR = new VersionedCreator();

    /** Reads a setting in the layout of the file's version. */
    public static final class VersionedCreator {
        public PackageSettingG createFromParcel(Parcel in, int version) {
            return new PackageSettingG(in, version);
        }
    }

    @Override
    public String toString() {
        return "PackageSettingG{" + packageName + " appId=" + appId + " appPath=" + appPath + "}";
    }
}
