package com.seltatra.gaia.os;

import android.content.Context;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.client.ClientContext;
import com.seltatra.gaia.helper.io.GFile;
import com.seltatra.gaia.helper.utils.FileUtils2;

import java.io.File;

/**
 * The container's folders. Everything lives under the root "gaia" in this process's data
 * directory (the host's, or the helper's when running as the mirror):
 * app/&lt;pkg&gt; holds base.apk, the split apks and oat/; data/user, data/user_de and data/cache
 * hold per-user app data; external and storage hold each user's external files; system holds the
 * package settings file and users' records; system/users/&lt;id&gt; is a user's own folder (its photo too).
 */
public final class UserDirs {

    private static final String ROOT_NAME = "gaia";
    private static final String LEGACY_ROOT_NAME = "legacy";

    private UserDirs() {
    }

    public static GFile getRootDir() {
        Context context = ClientContext.get().getContext();
        return new GFile(context.getApplicationInfo().dataDir, ROOT_NAME);
    }

    public static File getPrimaryRoot() {
        return new File(dataDirOf(TagUtils.HOST_PKG), ROOT_NAME);
    }

    public static File getMirrorRoot() {
        return new File(dataDirOf(TagUtils.SECONDARY_HELPER_PKG), ROOT_NAME);
    }

    public static File getLegacyRoot() {
        return new File(dataDirOf(TagUtils.SECONDARY_HELPER_PKG), LEGACY_ROOT_NAME);
    }

    // Apps' data directories are siblings, so another package's is found beside this one's.
    private static File dataDirOf(String packageName) {
        Context context = ClientContext.get().getContext();
        File own = new File(context.getApplicationInfo().dataDir);
        return packageName.equals(context.getPackageName()) ? own : new File(own.getParentFile(), packageName);
    }

    public static GFile getUserDir(int userId) {
        return new GFile(new GFile(getRootDir(), "system/users"), Integer.toString(userId));
    }

    public static GFile appDir(String packageName) {
        return new GFile(new GFile(getRootDir(), "app"), packageName);
    }

    public static GFile baseApk(String packageName) {
        return new GFile(appDir(packageName), "base.apk");
    }

    public static GFile splitApk(String packageName, String fileName) {
        return new GFile(appDir(packageName), fileName);
    }

    public static GFile oatDir(String packageName) {
        return new GFile(appDir(packageName), "oat");
    }

    public static GFile userDataDir(int userId, String packageName) {
        return dataDir("user", userId, packageName);
    }

    public static GFile deviceDataDir(int userId, String packageName) {
        return dataDir("user_de", userId, packageName);
    }

    public static GFile cacheDir(int userId, String packageName) {
        return dataDir("cache", userId, packageName);
    }

    private static GFile dataDir(String kind, int userId, String packageName) {
        GFile dir = new GFile(new GFile(getRootDir(), "data"), kind);
        return new GFile(new GFile(dir, Integer.toString(userId)), packageName);
    }

    /** Like Android/data/&lt;pkg&gt; on a user's external storage. */
    public static GFile getPackageExternalDir(int userId, String packageName) {
        GFile userExternal = new GFile(new GFile(getRootDir(), "external"), Integer.toString(userId));
        return new GFile(new GFile(new GFile(userExternal, "Android"), "data"), packageName);
    }

    public static GFile getPackageStorageDir(int userId, String packageName) {
        GFile userStorage = new GFile(new GFile(getRootDir(), "storage"), Integer.toString(userId));
        return new GFile(userStorage, packageName);
    }

    public static GFile getPackageSettingsFile() {
        return new GFile(new GFile(getRootDir(), "system"), "packages.dat");
    }

    /** Deletes the installed apps' files and data, which the lost package settings described. */
    public static void resetPackageData() {
        FileUtils2.deleteRecursively(new GFile(getRootDir(), "app"));
        FileUtils2.deleteRecursively(new GFile(getRootDir(), "data"));
    }
}
