/*
 * Keeps the installed guest packages in one map by package name. The map is loaded lazily from the
 * set of PackageSettingG that PackageSettingSetSerializer saves, and each apk is parsed again on
 * load. Every change writes the whole set back through persist while holding the registry's lock,
 * and listener calls are made only after the lock is released. loadPackages must run first to
 * install the listener; until then, saves and removals notify nobody.
 */
package com.seltatra.gaia.server.pm;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.helper.compat.bit32bit64.FileCompat;
import com.seltatra.gaia.helper.io.GFile;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.os.UserInfoG;
import com.seltatra.gaia.remote.ApkInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The installed guest packages: their settings are saved in one file, and each is parsed again
 * from its apk when they are loaded. The listener hears of every package loaded, saved or
 * removed.
 */
public final class PackageRegistry {
    private static final String LOG_TAG = TagUtils.getTag(PackageRegistry.class);

    private static final PackageRegistry INSTANCE = new PackageRegistry();

    public interface PackageRegistryListener {
        void onLivePackageAdded(PackageG pkg);

        void onLivePackageReplaced(PackageG pkg);

        void onLivePackageRemoved(String packageName);
    }

    /**
     * Keyed by package name; a package whose apk fails to parse still gets an entry, marked as
     * damaged.
     */
    private final Map<String, PackageG> packages = new HashMap<>();
    private PackageSettingSetSerializer serializer;
    private PackageRegistryListener listener;
    /**
     * Set before the settings are read, so the load runs at most once, even when it finds nothing.
     */
    private boolean loaded;

    private PackageRegistry() {
    }

    public static PackageRegistry get() {
        return INSTANCE;
    }

    /** Loads the saved packages once and reports each of them to the listener. */
    public void loadPackages(PackageRegistryListener listener) {
        List<PackageG> loadedPackages;
        synchronized (this) {
            // The listener is stored under the lock, so save and removePackage, which read it
            // under the same lock, see it.
            this.listener = listener;
            ensureLoadedLocked();
            loadedPackages = new ArrayList<>(packages.values());
        }
        // Callbacks run outside the lock, over a copy of the map's values, so a listener can call
        // back into the registry.
        for (PackageG pkg : loadedPackages) {
            listener.onLivePackageAdded(pkg);
        }
    }

    synchronized void ensureLoaded() {
        ensureLoadedLocked();
    }

    synchronized PackageG getPackage(String packageName) {
        ensureLoadedLocked();
        return packages.get(packageName);
    }

    synchronized List<PackageG> getPackages() {
        ensureLoadedLocked();
        return new ArrayList<>(packages.values());
    }

    @SuppressWarnings("unchecked")
    private void ensureLoadedLocked() {
        if (loaded) {
            return;
        }
        loaded = true;
        // A null result means nothing was saved, and the map stays empty.
        Set<PackageSettingG> settings = (Set<PackageSettingG>) serializer().load();
        if (settings == null) {
            return;
        }
        for (PackageSettingG ps : settings) {
            packages.put(ps.packageName, parseSetting(ps));
        }
        Logger.debug(LOG_TAG, "loaded %d packages", packages.size());
    }

    private PackageSettingSetSerializer serializer() {
        if (serializer == null) {
            serializer = new PackageSettingSetSerializer();
        }
        return serializer;
    }

    /** A package whose apk cannot be parsed any more is kept as damaged, so it can be fixed. */
    private static PackageG parseSetting(PackageSettingG ps) {
        PackageG pkg = null;
        try {
            pkg = PackageParserG.parse(new ApkInfo(ps.packageName, ps.apkPath, ps.splitCodePaths));
        } catch (Exception e) {
            Logger.warn(LOG_TAG, "parse " + ps.apkPath + " failed", e);
        }
        // Both a throw and a parse without a package name end here, with a stub that carries only
        // the name; the saved state is not restored onto it.
        if (pkg == null || pkg.packageName == null) {
            pkg = new PackageG();
            pkg.packageName = ps.packageName;
            pkg.state = PackageG.State.NEED_FIX;
            pkg.stateCode = PackageG.StateCode.PACKAGE_DAMAGED;
            pkg.stateMsg = "package(" + ps.packageName + ") cannot be parsed";
        } else {
            pkg.state = ps.state;
            pkg.stateCode = ps.stateCode;
            pkg.stateMsg = ps.stateMsg;
            pkg.stateFlags = ps.stateFlags;
        }
        // The split paths and the setting are set in both cases, so the stub can still be saved
        // and removed.
        pkg.splitCodePaths = ps.splitCodePaths;
        pkg.mPackageSettingG = ps;
        return pkg;
    }

    /**
     * The new stateCode is kept in memory even when saving fails; the failure is only logged.
     */
    public void markState(PackageG pkg, PackageG.StateCode stateCode, String msg) {
        pkg.stateCode = stateCode;
        pkg.stateMsg = msg;
        try {
            save(pkg);
        } catch (IOException e) {
            Logger.error(LOG_TAG, "markState " + pkg.packageName + " not saved", e);
        }
    }

    /** Saves a package whose install has finished, and makes its data folders for its users. */
    public void saveInstalled(PackageG pkg) throws IOException {
        PackageSettingG ps = pkg.mPackageSettingG;
        // A package with no users yet is given every user that getUsers(false) returns before its
        // data folders are made.
        if (ps.getVuserIds().length == 0) {
            for (UserInfoG user : GaiaUserManagerService.getInstance().getUsers(false)) {
                ps.addUser(user.id);
            }
        }
        GaiaUserManagerService.initPackageUserDataFor(ps, ps.getVuserIds());
        save(pkg);
    }

    /** Saves the record of a package whose install failed or is not finished. */
    public void saveInstalling(PackageG pkg) throws IOException {
        save(pkg);
    }

    /**
     * Requires pkg.mPackageSettingG. The state fields are copied into it first, so that persist
     * writes the new state.
     */
    private void save(PackageG pkg) throws IOException {
        PackageSettingG ps = pkg.mPackageSettingG;
        ps.state = pkg.state;
        ps.stateCode = pkg.stateCode;
        ps.stateMsg = pkg.stateMsg;
        ps.stateFlags = pkg.stateFlags;
        PackageRegistryListener l;
        boolean replaced;
        synchronized (this) {
            ensureLoadedLocked();
            // The previous value returned by put decides whether the listener hears of a
            // replacement or an addition.
            replaced = packages.put(pkg.packageName, pkg) != null;
            persist();
            l = listener;
        }
        if (l != null) {
            if (replaced) {
                l.onLivePackageReplaced(pkg);
            } else {
                l.onLivePackageAdded(pkg);
            }
        }
    }

    /**
     * Writes the settings of every package as one set, skipping packages without a setting; a
     * false result from the serializer becomes an IOException.
     */
    public synchronized void persist() throws IOException {
        Set<PackageSettingG> settings = new HashSet<>();
        for (PackageG pkg : packages.values()) {
            if (pkg.mPackageSettingG != null) {
                settings.add(pkg.mPackageSettingG);
            }
        }
        if (!serializer().save(settings)) {
            throw new IOException("save " + serializer().getPersistenceFile() + " failed");
        }
    }

    /** Deletes the package's files, its data for every user and its record. */
    public void removePackage(String packageName) throws IOException {
        PackageRegistryListener l;
        synchronized (this) {
            ensureLoadedLocked();
            PackageG pkg = packages.remove(packageName);
            if (pkg == null) {
                return;
            }
            PackageSettingG ps = pkg.mPackageSettingG;
            if (ps != null) {
                if (ps.appPath != null) {
                    // Files are deleted only when an app path is recorded; the second argument
                    // tells whether that path is in the mirror location.
                    FileCompat.delete(new GFile(ps.appPath), ps.isInstalledInMirror());
                }
                GaiaUserManagerService.cleanPackageUserData(ps);
            }
            // If persist throws, the package has already left the map and its files are gone, but
            // the listener is not told.
            persist();
            l = listener;
        }
        if (l != null) {
            l.onLivePackageRemoved(packageName);
        }
    }

    /** Drops the user from every package and deletes the user's data of them. */
    public synchronized void onUserRemoving(int userId) {
        ensureLoadedLocked();
        boolean changed = false;
        for (PackageG pkg : packages.values()) {
            PackageSettingG ps = pkg.mPackageSettingG;
            // Only packages that have the user are touched; the user's data is cleaned before the
            // user id is dropped from the setting.
            if (ps != null && ps.hasUser(userId)) {
                GaiaUserManagerService.cleanPackageUserDataFor(ps, new int[]{userId});
                ps.removeUser(userId);
                changed = true;
            }
        }
        if (!changed) {
            return;
        }
        try {
            persist();
        } catch (IOException e) {
            Logger.error(LOG_TAG, "packages not saved after removing user " + userId, e);
        }
    }
}
