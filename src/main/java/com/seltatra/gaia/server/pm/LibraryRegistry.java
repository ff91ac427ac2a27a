/*
 * Answers package-manager style queries for guests from the packages PackageRegistry holds,
 * shaping each answer for one virtual user, and copies system shared-library jars into the
 * container. The per-package queries, intent resolution and provider lookup all go through
 * applicationInfoFor. It returns null when a package is hidden from the user; otherwise it builds
 * a per-user ApplicationInfo with the guest's paths, uid and library files. Callers read null as
 * "not visible" and skip that package. Resolution and provider lookup scan packages in the order
 * getPackages returns them. Component infos are copied before the per-user ApplicationInfo is
 * attached, so stored package data is never changed.
 */
package com.seltatra.gaia.server.pm;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.helper.compat.bit32bit64.FileCompat;
import com.seltatra.gaia.helper.io.GFile;
import com.seltatra.gaia.os.GaiaUserHandle;
import com.seltatra.gaia.os.UserDirs;
import com.seltatra.gaia.server.GaiaServiceWrapper;
import com.seltatra.gaia.server.ServiceBinder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The guest package manager: answers package, application and component queries from the guest
 * packages in PackageRegistry, for the virtual users that have them, and keeps the copies of the
 * system's shared libraries that guests use.
 */
public final class LibraryRegistry extends Binder {
    private static final String LOG_TAG = TagUtils.getTag(LibraryRegistry.class);

    private static final String SERVICE_NAME = "package";
    private static final String SYSTEM_FRAMEWORK_DIR = "/system/framework";

    private static final LibraryRegistry INSTANCE = new LibraryRegistry();
    /**
     * The lambda given to the wrapper calls PackageRegistry.ensureLoaded; initialize reaches it
     * through SERVICE.ensureInitialized.
     */
    private static final GaiaServiceWrapper SERVICE =
            new GaiaServiceWrapper(SERVICE_NAME, INSTANCE, () -> PackageRegistry.get().ensureLoaded());

    private LibraryRegistry() {
    }

    public static LibraryRegistry get() {
        return INSTANCE;
    }

    public static ServiceBinder getServiceBinder() {
        return SERVICE;
    }

    /** Blocks until the guest packages are loaded. */
    public void initialize() {
        SERVICE.ensureInitialized();
    }

    public PackageSettingG getPackageSetting(String packageName) {
        PackageG pkg = PackageRegistry.get().getPackage(packageName);
        // Returns null both for an unknown package and for a package without a setting.
        return pkg == null ? null : pkg.mPackageSettingG;
    }

    public ApplicationInfo getApplicationInfo(String packageName, int flags, int userId) {
        PackageG pkg = PackageRegistry.get().getPackage(packageName);
        // flags is ignored. The result depends only on the package and the user, and it is null
        // whenever applicationInfoFor hides the package.
        return pkg == null ? null : applicationInfoFor(pkg, userId);
    }

    public int getPackageUid(String packageName, int userId) {
        PackageSettingG ps = getPackageSetting(packageName);
        // Returns -1 when the package is unknown, has no setting, or hasUser is false for this
        // user. Otherwise the uid comes from getVuid with the user id and the package's appId, the
        // same uid applicationInfoFor puts in info.uid.
        if (ps == null || !ps.hasUser(userId)) {
            return -1;
        }
        return GaiaUserHandle.getVuid(userId, ps.appId);
    }

    public ResolveInfo resolveIntent(Intent intent, String resolvedType, int flags, int userId) {
        // flags is ignored here too. The last argument makes resolve search activities, while
        // resolveService passes true to search services.
        return resolve(intent, resolvedType, userId, false);
    }

    public ResolveInfo resolveService(Intent intent, String resolvedType, int flags, int userId) {
        return resolve(intent, resolvedType, userId, true);
    }

    /** Every service of the packages the user has with a filter for the action. */
    public List<ResolveInfo> queryServices(String action, int userId) {
        List<ResolveInfo> out = new ArrayList<>();
        for (PackageG pkg : PackageRegistry.get().getPackages()) {
            ApplicationInfo appInfo = applicationInfoFor(pkg, userId);
            // A null appInfo stops this loop before its first pass, so packages the user lacks add
            // nothing.
            for (int i = 0; appInfo != null && i < pkg.services.size(); i++) {
                for (IntentFilter filter : pkg.services.get(i).intents) {
                    if (filter.hasAction(action)) {
                        out.add(makeResolveInfo(pkg.services.get(i).info, filter, 0, appInfo, true));
                        // The break ends the filter scan at the first filter with the action. Each
                        // service is therefore listed at most once, carrying that filter and match
                        // 0.
                        break;
                    }
                }
            }
        }
        return out;
    }

    /** The provider that holds the authority among the packages the user has, or null. */
    public ProviderInfo resolveContentProvider(String authority, int userId) {
        for (PackageG pkg : PackageRegistry.get().getPackages()) {
            for (PackageG.Component<ProviderInfo> c : pkg.providers) {
                // An authority can name several authorities separated by ';'. For example,
                // "a.b;c.d" matches a lookup for "c.d" but not one for "c". A provider with no
                // authority is skipped.
                if (c.info.authority == null || !Arrays.asList(c.info.authority.split(";")).contains(authority)) {
                    continue;
                }
                ApplicationInfo appInfo = applicationInfoFor(pkg, userId);
                if (appInfo == null) {
                    // The break leaves only this package's provider loop, so a later package with
                    // the same authority can still be returned.
                    break;
                }
                // The copy carries the per-user applicationInfo while the ProviderInfo stored in
                // the package stays as it was.
                ProviderInfo info = new ProviderInfo(c.info);
                info.applicationInfo = appInfo;
                return info;
            }
        }
        return null;
    }

    /**
     * Copies a shared library of the system into the container (the mirror's, when the package
     * goes there), where guests load it from.
     */
    public static void installLibrary(String lib, boolean toMirror) throws IOException {
        GFile src = new GFile(SYSTEM_FRAMEWORK_DIR, lib + ".jar");
        // A missing source jar throws even when a copy already exists at the destination, because
        // this check runs first.
        if (!src.isFile()) {
            throw new FileNotFoundException("shared library " + lib + " not found at " + src);
        }
        GFile dst = libraryFile(lib).forMirror(toMirror);
        // An existing copy is kept and never overwritten, so calling this again for the same
        // library does nothing.
        if (dst.exists()) {
            return;
        }
        // Parent directories are created before the copy; toMirror is passed to both calls.
        FileCompat.mkdirs(new GFile(dst.getParent()), toMirror);
        FileCompat.copy(src, dst, null, toMirror);
    }

    private static GFile libraryFile(String lib) {
        return new GFile(new GFile(UserDirs.getRootDir(), "framework"), lib + ".jar");
    }

    /** The package's application info as the user sees it, or null if the user has not it. */
    private static ApplicationInfo applicationInfoFor(PackageG pkg, int userId) {
        PackageSettingG ps = pkg.mPackageSettingG;
        // Each of these conditions hides the package from this user.
        if (ps == null || pkg.applicationInfo == null || !pkg.isRightState() || !ps.hasUser(userId)) {
            return null;
        }
        boolean mirror = ps.isInstalledInMirror();
        // Works on a copy, so the per-user paths and uid do not overwrite pkg.applicationInfo,
        // which every user shares.
        ApplicationInfo info = new ApplicationInfo(pkg.applicationInfo);
        info.sourceDir = ps.apkPath;
        info.publicSourceDir = ps.apkPath;
        info.splitSourceDirs = ps.splitCodePaths;
        info.splitPublicSourceDirs = ps.splitCodePaths;
        info.nativeLibraryDir = ps.libPath;
        // The data directory depends on the user. Two users of one package get two different
        // directories, each passed through forMirror with the package's mirror flag.
        info.dataDir = UserDirs.userDataDir(userId, pkg.packageName).forMirror(mirror).getAbsolutePath();
        info.uid = GaiaUserHandle.getVuid(userId, ps.appId);
        List<String> libraries = new ArrayList<>();
        addLibraryFiles(pkg.usesLibraries, mirror, libraries);
        addLibraryFiles(pkg.usesLibrariesOptional, mirror, libraries);
        // Set to null rather than to an empty array when no library file was found.
        info.sharedLibraryFiles = libraries.isEmpty() ? null : libraries.toArray(new String[0]);
        return info;
    }

    private static void addLibraryFiles(List<String> libs, boolean mirror, List<String> out) {
        if (libs == null) {
            return;
        }
        for (String lib : libs) {
            GFile file = libraryFile(lib).forMirror(mirror);
            // Libraries for which existsAnywhere is false are left out, so sharedLibraryFiles
            // lists only the paths it checked.
            if (file.existsAnywhere()) {
                out.add(file.getAbsolutePath());
            }
        }
    }

    /**
     * An explicit intent names its component; any other is matched against the intent filters of
     * the packages the user has, and the filter of highest priority wins.
     */
    private static ResolveInfo resolve(Intent intent, String resolvedType, int userId, boolean service) {
        ComponentName component = intent.getComponent();
        // The component's package is used over intent.getPackage when both are set. Either one
        // limits the scan to that package, and with neither set every package is searched.
        String targetPackage = component != null ? component.getPackageName() : intent.getPackage();
        ResolveInfo best = null;
        for (PackageG pkg : PackageRegistry.get().getPackages()) {
            if (targetPackage != null && !targetPackage.equals(pkg.packageName)) {
                continue;
            }
            ApplicationInfo appInfo = applicationInfoFor(pkg, userId);
            if (appInfo == null) {
                continue;
            }
            List<? extends PackageG.Component<? extends ComponentInfo>> components =
                    service ? pkg.services : pkg.activities;
            for (PackageG.Component<? extends ComponentInfo> c : components) {
                if (component != null) {
                    // An explicit component matches by class name alone. The first hit returns at
                    // once with no filter, match 0 and priority 0, and filters are never
                    // consulted.
                    if (component.getClassName().equals(c.info.name)) {
                        return makeResolveInfo(c.info, null, 0, appInfo, service);
                    }
                    continue;
                }
                for (IntentFilter filter : c.intents) {
                    int match = filter.match(intent.getAction(), resolvedType, intent.getScheme(),
                            intent.getData(), intent.getCategories(), LOG_TAG);
                    // match is negative when the filter does not match. Only a strictly higher
                    // priority replaces best, so a tie keeps the earlier match. For example,
                    // priorities 0 then 0 keep the first, while 0 then 5 take the second.
                    if (match >= 0 && (best == null || filter.getPriority() > best.priority)) {
                        best = makeResolveInfo(c.info, filter, match, appInfo, service);
                    }
                }
            }
        }
        // Returns null when nothing matched, including an explicit component that no visible
        // package has.
        return best;
    }

    private static ResolveInfo makeResolveInfo(ComponentInfo info, IntentFilter filter, int match,
                                               ApplicationInfo appInfo, boolean service) {
        ResolveInfo ri = new ResolveInfo();
        if (service) {
            // The cast holds because callers pass true only for entries taken from pkg.services;
            // an activity sent with true would throw ClassCastException.
            ServiceInfo si = new ServiceInfo((ServiceInfo) info);
            si.applicationInfo = appInfo;
            ri.serviceInfo = si;
        } else {
            ActivityInfo ai = new ActivityInfo((ActivityInfo) info);
            ai.applicationInfo = appInfo;
            ri.activityInfo = ai;
        }
        ri.filter = filter;
        ri.match = match;
        // A component found by class name has no filter, so it gets priority 0.
        ri.priority = filter != null ? filter.getPriority() : 0;
        return ri;
    }
}
