/*
 * Manages the guest packages of the container: it installs, reinstalls and uninstalls APKs into
 * per-package app directories, which live either locally or on the mirror side served through a
 * helper URI. It also keeps an in-memory package table that the PackageRegistry listener callbacks
 * fill in. An install runs one pass through InstallSession: parse and plan, copy files, copy
 * native libraries, generate oat files, then save the record, with progress published through
 * GInstallProgress. Observers hear of each operation's start and finish and of package changes
 * through a RemoteCallbackList. A read-write lock guards the shared maps, per-package monitors
 * serialize work on one package, and a semaphore caps parallel installs.
 */
package com.seltatra.gaia.gserver;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.util.Log;

import com.seltatra.commons.exception.DiskNoSpaceException;
import com.seltatra.commons.utils.ApiLevels;
import com.seltatra.gaia.FrameworkAppChecker;
import com.seltatra.gaia.StringRes;
import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.client.ClientContext;
import com.seltatra.gaia.client.core.MirrorController;
import com.seltatra.gaia.client.framework.FrameworkPackages;
import com.seltatra.gaia.client.proxy.CrashReporter;
import com.seltatra.gaia.client.stub.FileProviderHost;
import com.seltatra.gaia.helper.compat.NativeLibraryHelperCompat;
import com.seltatra.gaia.helper.compat.bit32bit64.FileCompat;
import com.seltatra.gaia.helper.compat.bit32bit64.MirrorRunnable;
import com.seltatra.gaia.helper.interfaces.ProgressCallback;
import com.seltatra.gaia.helper.io.GFile;
import com.seltatra.gaia.helper.utils.DexChecker;
import com.seltatra.gaia.helper.utils.FileUtils2;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.helper.utils.OatUtils;
import com.seltatra.gaia.helper.utils.PathRewriter;
import com.seltatra.gaia.helper.utils.PkgUtils;
import com.seltatra.gaia.naked.compat.android.content.pm.ApplicationInfoCompat2;
import com.seltatra.gaia.os.GaiaUserHandle;
import com.seltatra.gaia.os.UserDirs;
import com.seltatra.gaia.redirect.IntentRedirector;
import com.seltatra.gaia.remote.ApkInfo;
import com.seltatra.gaia.remote.AppProceedInfo;
import com.seltatra.gaia.remote.GInstallProgress;
import com.seltatra.gaia.remote.GuestAppInfo;
import com.seltatra.gaia.server.AppManagerAidl;
import com.seltatra.gaia.server.Gaia32bit64bitProvider;
import com.seltatra.gaia.server.GaiaServiceWrapper;
import com.seltatra.gaia.server.ServiceBinder;
import com.seltatra.gaia.server.am.ActivityMonitor;
import com.seltatra.gaia.server.am.GuestActivityManager;
import com.seltatra.gaia.server.am.ProcessStateTracker;
import com.seltatra.gaia.server.am.StaticReceiverProxy;
import com.seltatra.gaia.server.observer.AppObserver;
import com.seltatra.gaia.server.pm.GaiaUserManagerService;
import com.seltatra.gaia.server.pm.LibraryRegistry;
import com.seltatra.gaia.server.pm.PackageG;
import com.seltatra.gaia.server.pm.PackageParserG;
import com.seltatra.gaia.server.pm.PackageRegistry;
import com.seltatra.gaia.server.pm.PackageSettingG;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Singleton binder stub: public entry points validate input, then funnel into installWithLock,
 * while PackageRegistry reports package changes back through the listener methods.
 */
public class GaiaAppManagerService extends AppManagerAidl.AppManagerStub
        implements PackageRegistry.PackageRegistryListener {
    private static final String TAG = TagUtils.getTag(GaiaAppManagerService.class);
    /**
     * INSTANCE is declared before the static block, so it already exists when the block passes it
     * and its initialize method to the service wrapper.
     */
    private static final GaiaAppManagerService INSTANCE = new GaiaAppManagerService();
    private static final GaiaServiceWrapper appService;
    private static final ProcessStateTracker processTracker;

    static {
        // The wrapper is given INSTANCE::initialize; checkReady asks it to ensure initialization
        // before client operations run.
        appService = new GaiaServiceWrapper("app", INSTANCE, INSTANCE::initialize);
        processTracker = new ProcessStateTracker();
    }

    public static GaiaAppManagerService getInstance() {
        return INSTANCE;
    }

    public static ServiceBinder getAppService() {
        return appService;
    }

    /**
     * Called first by most client entry points; getInstallProgress, updateInstallProgress,
     * unregisterObserver and the onLivePackage callbacks do not call it.
     */
    private static void checkReady() {
        appService.ensureInitialized();
    }

    /**
     * Fetched when INSTANCE is constructed during class initialization, so PackageRegistry.get
     * must already be usable at that point.
     */
    private final PackageRegistry packageRegistry = PackageRegistry.get();
    /**
     * Guards packages, proceedInfos, observers and staticReceivers. The write lock is reentrant,
     * so the notify methods can take it again while onLivePackageAdded already holds it; a thread
     * holding only the read lock cannot take the write lock.
     */
    private ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    /**
     * Package name to loaded package; written only by the onLivePackage callbacks and read under
     * the read lock.
     */
    private final Map<String, PackageG> packages = new HashMap<>();
    /**
     * Broadcasts run under the write lock because a RemoteCallbackList allows only one
     * beginBroadcast/finishBroadcast pass at a time.
     */
    private RemoteCallbackList<AppObserver> observers = new RemoteCallbackList<>();
    /**
     * Caps how many top-level installs run at once; nested dependency installs on the same thread
     * do not take another permit.
     */
    private final Semaphore installSemaphore = new Semaphore(TagUtils.Limits.maxParallelInstalls);
    /**
     * Set while this thread holds an installSemaphore permit, so the install of a dependency (run
     * on the same thread) does not take a second one.
     */
    private final ThreadLocal<Boolean> holdsInstallPermit = new ThreadLocal<>();
    /**
     * The most recent AppProceedInfo per package, replaced by each install or uninstall and
     * queried by getProceedInfo and the query methods.
     */
    private final Map<String, AppProceedInfo> proceedInfos = new HashMap<>();
    /** Each package's StaticReceiverProxy objects, guarded by the write lock of the package callbacks. */
    private final Map<String, List<StaticReceiverProxy>> staticReceivers = new HashMap<>();
    /**
     * One monitor object per package name, created on first use by getPkgLock, so installs and
     * uninstalls of the same package never overlap.
     */
    private final Map<String, Object> pkgLocks = new HashMap<>();
    /**
     * Concurrent map so getInstallProgress and updateInstallProgress can read it without rwLock;
     * each package keeps one progress object that is reset on every install.
     */
    private final ConcurrentMap<String, GInstallProgress> installProgresses = new ConcurrentHashMap<>();

    private GaiaAppManagerService() {
        super();
    }

    /**
     * Startup runs in a set order: context, process tracker, removal of the install temp
     * directory, user service, library registry, activity monitor, and last the package scan,
     * whose callbacks register receivers and fill packages.
     */
    private void initialize() {
        ClientContext.get();

        processTracker.initialize();

        // clear tmp directory
        try {
            // Removing leftovers matters because reinstallExisting treats an existing per-package
            // temp directory as a reinstall in progress and cancels.
            FileUtils2.deleteRecursively(getInstallTmpDir());
        } catch (Throwable ignored) {
        }

        // initialize the user service
        GaiaUserManagerService.getUserService().ensureInitialized();
        // initialize the library manager
        LibraryRegistry.get().initialize();

        ActivityMonitor.initialize();

        // initialize the packages
        scanApps();
    }

    private void scanApps() {
        Logger.debug(TAG, "scanApps start ");
        // Passes this service as the listener, so the loaded packages arrive through the
        // onLivePackage callbacks.
        packageRegistry.loadPackages(this);
        Logger.debug(TAG, "scanApps over ");
    }

    /**
     * The map is locked only while looking up or creating the monitor, so two threads asking for
     * the same name always get the same object to synchronize on.
     */
    private Object getPkgLock(String packageName) {
        synchronized (pkgLocks) {
            Object lock = pkgLocks.get(packageName);
            if (lock == null) {
                lock = new Object();
                pkgLocks.put(packageName, lock);
            }
            return lock;
        }
    }

    /**
     * Replaces any earlier record for the package under the write lock; readers see either the old
     * or the new record.
     */
    private void putProceedInfo(String pkg, AppProceedInfo proceedInfo) {
        ReentrantReadWriteLock.WriteLock writeLock = rwLock.writeLock();
        writeLock.lock();
        try {
            proceedInfos.put(pkg, proceedInfo);
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public final AppProceedInfo reinstall(String pkg) {
        checkReady();

        PackageG existingPkg = getPackageLocked(pkg);

        // The first argument matches the action value that installLocked assigns when the package
        // already exists.
        AppProceedInfo proceedInfo = new AppProceedInfo(2, -1);

        if (existingPkg == null) {
            proceedInfo = proceedInfo.make(AppProceedInfo.Code.CANCEL, "imported package (" + pkg + ") has not exist, cancel reinstall.");
        } else {
            proceedInfo = reinstallExisting(existingPkg);
        }

        // Every outcome is sent to the crash reporter as an operation record; the RuntimeException
        // only carries the message and the Bundle is sent empty.
        Bundle extra = new Bundle();
        RuntimeException e;
        if (proceedInfo.isFailed()) {
            e = new RuntimeException("reinstall failed." + pkg + ", " + proceedInfo.msg);
        } else if(proceedInfo.isCanceled()) {
            e = new RuntimeException("reinstall cancel. " + pkg + ", " + proceedInfo.msg);
        } else {
            e = new RuntimeException("reinstall " + pkg + ", " + proceedInfo.action);
        }
        CrashReporter.get().reportOperation(e, "REINSTALL", extra);

        return proceedInfo;
    }

    @Override
    public final void reinstallAll() {
        checkReady();

        ReentrantReadWriteLock.ReadLock readLock = rwLock.readLock();
        readLock.lock();
        try {
            for (PackageG existingPkg : packages.values()) {
                reinstallAsync(existingPkg);
            }
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Runs on the IO executor and discards the result; outcomes are visible only through
     * proceedInfos, progress and observers.
     */
    private void reinstallAsync(PackageG existingPkg) {
        com.seltatra.commons.async.AsyncExecutors.get().io().execute(() -> reinstallPackage(existingPkg));
    }

    private void reinstallPackage(PackageG existingPkg) {
        reinstallExisting(existingPkg);
    }

    /**
     * Picks the reinstall source in this order: system copy for framework packages, migration of
     * legacy app files, the APK Android has installed, the recorded source path (through the
     * mirror or locally), and otherwise marks the package damaged and cancels.
     */
    private AppProceedInfo reinstallExisting(PackageG existingPkg) {
        PackageSettingG ps = existingPkg.mPackageSettingG;

        AppProceedInfo proceedInfo = new AppProceedInfo(2, -1);

        // framework packages are always reinstalled from the system
        if (FrameworkPackages.isFrameworkPackage(ps.packageName)) {
            if (ps.isNeedMigrate()) {
                FileCompat.deleteAll(UserDirs.appDir(ps.packageName).toLegacy());
            }
            ApkInfo sysApkInfo = ApkInfo.getApkInfoSys(ps.packageName);
            if (sysApkInfo == null) {
                return proceedInfo.make(AppProceedInfo.Code.CANCEL, "framework app is not exist in system");
            }
            return installWithLock(proceedInfo, sysApkInfo, sysApkInfo, 4);
        }

        // On a false return migrateAppToLauncher has already written the failure code and message
        // into proceedInfo.
        if (ps.isNeedMigrate()) {
            try {
                if (!migrateAppToLauncher(proceedInfo, ps)) {
                    return proceedInfo;
                }
            } catch (Throwable e) {
                String msg = "migrateAppToLauncher failed: " + e.getMessage();
                Logger.error(TAG, msg, e);
                return proceedInfo.make(AppProceedInfo.Code.FAIL, msg);
            }
        }

        // check if system has this package
        PackageManager pm = ClientContext.get().getPackageManager();
        PackageInfo sysPkgInfo = null;
        try {
            sysPkgInfo = pm.getPackageInfo(ps.packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // ignored
        }

        ApkInfo sysApkInfo = null;
        if (sysPkgInfo != null) {
            String apkPath = PkgUtils.baseApkOf(sysPkgInfo.applicationInfo);
            boolean isSysApp = PkgUtils.isSystemApp(sysPkgInfo);
            sysApkInfo = new ApkInfo(ps.packageName, apkPath, isSysApp);
        }

        if (sysApkInfo != null) {
            return installWithLock(proceedInfo, sysApkInfo, sysApkInfo, 4);
        }

        // The stored source path is checked with existsAnywhere, so a source that lives only on
        // the mirror side still qualifies.
        if (ps.srcPath != null && new GFile(ps.srcPath).existsAnywhere()) {
            GFile apkFile = new GFile(ps.srcPath);
            // Mirror sources are fetched only when the secondary helper app is installed;
            // otherwise control falls through to the damaged-package handling.
            if (apkFile.isMirror()) {
                if (ClientContext.get().isAppInstalled(TagUtils.SECONDARY_HELPER_PKG)) {
                    final boolean is64bit = false;
                    MirrorController.start(is64bit);

                    // The per-package temp directory doubles as a marker: if it already exists,
                    // another reinstall of the same package is running and this one cancels.
                    GFile tmpApkDir = new GFile(getInstallTmpDir(), ps.packageName);
                    if (tmpApkDir.exists()) {
                        String msg = "another reinstall thread is running for pkg(" + ps.packageName + ")";
                        return proceedInfo.make(AppProceedInfo.Code.CANCEL, msg);
                    }

                    try {
                        FileUtils2.createDir(tmpApkDir);
                    } catch (IOException e) {
                        String msg = "create tmpApkDir(" + tmpApkDir.getAbsolutePath() + ") failed: " + e.getMessage();
                        Logger.error(TAG, msg, e);
                        return proceedInfo.make(AppProceedInfo.Code.FILE_OP_ERROR, msg);
                    }
                    try {
                        List<String> allApk = new LinkedList<String>();
                        String basePath = null;
                        // Collects every .apk file in the app directory and remembers the one
                        // named base.apk; without a base.apk nothing is copied.
                        String[] files = FileCompat.list(new GFile(ps.appPath));
                        for (String file : files) {
                            if (!file.endsWith(".apk")) {
                                continue;
                            }
                            String absApk = new File(ps.appPath, file).getAbsolutePath();
                            allApk.add(absApk);
                            if (absApk.endsWith(File.separator + "base.apk")) {
                                basePath = absApk;
                            }
                        }

                        // All APKs are copied out of the mirror into the temp directory, and the
                        // copied base.apk is parsed as the new source.
                        if (basePath != null && allApk.size() > 0) {
                            try {
                                for (String apk : allApk) {
                                    String targetApk = new File(tmpApkDir, new File(apk).getName()).getAbsolutePath();

                                    FileCompat.copyVia(Gaia32bit64bitProvider.MIRROR_URI, new GFile(apk), new GFile(targetApk));
                                }
                                ApkInfo apkInfo = ApkInfo.getApkInfo(new GFile(tmpApkDir, "base.apk").getAbsolutePath());
                                if (apkInfo != null) {
                                    // apkPathOrig keeps the mirror path, so isSourceFile also
                                    // matches it and the install does not delete that old base APK
                                    // as stale.
                                    apkInfo.apkPathOrig = basePath;
                                    apkInfo.splitApk = PkgUtils.findSplitApk(apkInfo.apkPath);

                                    // The return value is computed before the finally block runs,
                                    // so the temporary copies stay available for the whole install
                                    // and are deleted afterwards.
                                    return installWithLock(proceedInfo, apkInfo, sysApkInfo, 4);
                                }
                            } catch (IOException e) {
                                // the package is treated as damaged below
                            }
                        }
                    } catch (Throwable e) {
                        return proceedInfo.make(AppProceedInfo.Code.FAIL, "reinstall failed: " + e.getMessage());
                    } finally {
                        // Also runs on the cancel and failure paths, so the marker directory never
                        // outlives this attempt.
                        FileUtils2.deleteRecursively(tmpApkDir);
                    }
                }
            } else if (apkFile.exists() && apkFile.canRead()) {
                // install from where it was installed
                ApkInfo apkInfo = ApkInfo.getApkInfo(apkFile.getAbsolutePath());
                if (apkInfo != null) {
                    apkInfo.splitApk = PkgUtils.findSplitApk(apkInfo.apkPath);
                    return installWithLock(proceedInfo, apkInfo, sysApkInfo, 4);
                }
            }

            // Reached when the source exists but could not be used: the stored source paths are
            // cleared and the package is marked damaged.
            String msg = ClientContext.get().getString(StringRes.string.package_damaged);
            ps.srcPath = null;
            ps.splitSrcPaths = null;
            PackageRegistry.get().markState(existingPkg, PackageG.StateCode.PACKAGE_DAMAGED, msg);
            if (sysApkInfo != null) {
                return installWithLock(proceedInfo, sysApkInfo, sysApkInfo, 4);
            }
            return proceedInfo.make(AppProceedInfo.Code.CANCEL, msg);
        }

        // No usable source path at all: the package is marked damaged and the reinstall is
        // cancelled.
        String msg = ClientContext.get().getString(StringRes.string.package_damaged);
        PackageRegistry.get().markState(existingPkg, PackageG.StateCode.PACKAGE_DAMAGED, msg);
        return proceedInfo.make(AppProceedInfo.Code.CANCEL, msg);
    }

    @Override
    public final AppProceedInfo installApk(String apkPath, int flags) {
        // Checks, in order, that the path is non-null, exists, is a regular file, is readable and
        // parses into basic info; the first failing check returns APK_INVALID with its own
        // message.
        checkReady();
        AppProceedInfo proceedInfo = new AppProceedInfo(1, -1);

        if (apkPath == null) {
            return proceedInfo.make(AppProceedInfo.Code.APK_INVALID, "apkPath == NULL");
        }
        File apkFile = new File(apkPath);
        if (!apkFile.exists()) {
            return proceedInfo.make(AppProceedInfo.Code.APK_INVALID, "apkPath not exist");
        }
        if (!apkFile.isFile()) {
            return proceedInfo.make(AppProceedInfo.Code.APK_INVALID, "apkPath is not file");
        }
        if (!apkFile.canRead()) {
            return proceedInfo.make(AppProceedInfo.Code.APK_INVALID, "apkFile not readable");
        }

        ApkInfo apkInfo = ApkInfo.getApkInfo(apkPath, false);
        if (apkInfo == null) {
            return proceedInfo.make(AppProceedInfo.Code.APK_INVALID, "apkFile extract baseInfo failed");
        }
        ApkInfo sysApkInfo = ApkInfo.getApkInfoSys(apkInfo.pkgName);
        // Comparing File objects compares paths; on a match the system ApkInfo object itself is
        // used, which later lets InstallSession set useSystem through an identity check.
        if (sysApkInfo != null && new File(apkInfo.apkPath).equals(new File(sysApkInfo.apkPath))) {
            // it is the same apk with system
            apkInfo = sysApkInfo;
        } else {
            // check for external dex
            apkInfo.splitApk = PkgUtils.findSplitApk(apkInfo.apkPath);
            // A non-system APK must carry dex code in its base or split files; pre-optimized files
            // are accepted only when they are the system's own copy.
            if (!DexChecker.hasDex(apkInfo.apkPath, apkInfo.splitApk)) {
                return proceedInfo.make(AppProceedInfo.Code.APK_INVALID, "apkFile dex not exist");
            }
        }

        return installWithLock(proceedInfo, apkInfo, sysApkInfo, flags);
    }

    @Override
    public final AppProceedInfo installSystemApp(String packageName, int flags) {
        // Installs the system's own copy of a package, passing the same ApkInfo as both source and
        // system info.
        checkReady();
        AppProceedInfo proceedInfo = new AppProceedInfo(1, -1);

        ApkInfo sysApkInfo = ApkInfo.getApkInfoSys(packageName);
        if (sysApkInfo == null) {
            return proceedInfo.make(AppProceedInfo.Code.APK_INVALID, "package(" + packageName + ") not exist in system");
        }
        return installWithLock(proceedInfo, sysApkInfo, sysApkInfo, flags);
    }

    // ================ all these up methods are open to client ================

    private AppProceedInfo installDependency(String packageName) {
        // Installs a package that another install depends on, from the calling thread, which
        // already holds the install permit and the dependent package's monitor. A registered
        // dependency is reinstalled; otherwise the system copy is installed with flags 0 under the
        // dependency's own monitor.
        PackageG dependedPkg = getPackageSafe(packageName);
        if (dependedPkg != null) {
            return reinstallExisting(dependedPkg);
        }

        AppProceedInfo proceedInfo = new AppProceedInfo(1, -1);

        ApkInfo sysApkInfo = ApkInfo.getApkInfoSys(packageName);
        if (sysApkInfo == null) {
            return proceedInfo.make(AppProceedInfo.Code.APK_INVALID, "package(" + packageName + ") not exist in system");
        }
        synchronized (getPkgLock(packageName)) {
            return installLocked(proceedInfo, sysApkInfo, sysApkInfo, 0);
        }
    }

    /**
     * If this thread already holds a permit (a nested dependency install), only the package
     * monitor is taken. Otherwise a semaphore permit is acquired first, and the thread-local
     * marker is set and removed around the locked install, so the permit is always released.
     */
    private AppProceedInfo installWithLock(AppProceedInfo proceedInfo, ApkInfo apkInfo, ApkInfo sysApkInfo, final int flags) {
        if (holdsInstallPermit.get() != null) {
            synchronized (getPkgLock(apkInfo.pkgName)) {
                return installLocked(proceedInfo, apkInfo, sysApkInfo, flags);
            }
        }
        try {
            installSemaphore.acquire();
            holdsInstallPermit.set(Boolean.TRUE);
            try {
                synchronized (getPkgLock(apkInfo.pkgName)) {
                    return installLocked(proceedInfo, apkInfo, sysApkInfo, flags);
                }
            } finally {
                holdsInstallPermit.remove();
                installSemaphore.release();
            }
        } catch (InterruptedException e) {
            // acquire was interrupted before a permit was taken, so there is nothing to release.
            return proceedInfo.make(AppProceedInfo.Code.PROCESS_INTERRUPTED, "process was interrupted");
        }
    }

    // install flags
    private static int buildInstallFlags(final int flags) {
        // Flag 0x10 is always added; for example caller flags 4 become 0x14, and 0x34 when the API
        // 29 and dex-skip checks both pass.
        int installFlags = flags | 0x10;
        if (ApiLevels.atLeastApi29() && ApiLevels.supportsDexSkip()) {
            installFlags |= 0x20;
        }
        return installFlags;
    }

    private AppProceedInfo installLocked(AppProceedInfo proceedInfo, ApkInfo apkInfo, ApkInfo sysApkInfo, final int flags) {
        // Runs with the package monitor held. It decides between a new install and an update,
        // records proceedInfo, prepares progress and runs the pipeline; any exception thrown out
        // of it is turned into a FAIL result and reported.
        apkInfo.ensureCached();
        proceedInfo.setApkInfo(apkInfo);
        final int installFlags = buildInstallFlags(flags);

        // A null result means a new install (action 1); otherwise it is an update of the
        // registered package (action 2).
        PackageG existingPkg = getPackageLocked(apkInfo.pkgName);

        if (existingPkg == null) {
            proceedInfo.action = 1;
        } else {
            proceedInfo.action = 2;

            if (!existingPkg.packageName.equals(apkInfo.pkgName)) {
                String msg = ClientContext.get().getString(StringRes.string.package_name_mismatch, existingPkg.packageName, apkInfo.pkgName, apkInfo.apkPath);
                return proceedInfo.make(AppProceedInfo.Code.FAIL, msg);
            }

            // These checks apply only to a package in the right state and without flag 4: flag 2
            // cancels any update, and a version not newer returns UPDATE_NO_NEED, for example
            // installed version 5 against APK version 5.
            if (existingPkg.isRightState() && (installFlags & 4) == 0) {
                if ((installFlags & 2) != 0) {
                    return proceedInfo.make(AppProceedInfo.Code.CANCEL, "cancel updating due to TERMINATE_IF_EXIST");
                }

                if (existingPkg.compareVersion(apkInfo.getPackageInfo()) >= 0) {
                    return proceedInfo.make(AppProceedInfo.Code.UPDATE_NO_NEED, "cancel updating due to version not newer");
                }
            }
        }

        // Recorded before the pipeline starts, so getProceedInfo and new observers see the
        // operation while it runs.
        putProceedInfo(apkInfo.pkgName, proceedInfo);

        // The progress object is reused per package and reset, so a client already holding it for
        // this package keeps getting updates.
        GInstallProgress progress = installProgresses.get(apkInfo.pkgName);
        if (progress == null) {
            progress = new GInstallProgress();
            progress.setPkgName(apkInfo.pkgName);
            installProgresses.put(apkInfo.pkgName, progress);
        } else {
            progress.reset();
        }

        // begin install
        InstallSession session = new InstallSession(apkInfo, sysApkInfo, installFlags, proceedInfo, progress, this, existingPkg);

        // While installing, an existing healthy package is marked with the installing message as
        // INSTALL_ERROR; savePackage restores DEFAULT on success and fail writes its own state.
        if(existingPkg != null && existingPkg.isRightState()){
            final String installingMsg = ClientContext.get().getString(StringRes.string.package_installing, existingPkg.packageName);
            PackageRegistry.get().markState(existingPkg,PackageG.StateCode.INSTALL_ERROR, installingMsg);
        }

        try {
            runInstall(session);
        } catch (Throwable e) {
            // Exceptions thrown out of the pipeline end up here, so the session still finishes and
            // notifies observers.
            String msg = ClientContext.get().getString(StringRes.string.install_failed, session.apkInfo.pkgName) + e.getMessage();
            session.fail(AppProceedInfo.Code.FAIL, msg);

            Logger.error(TAG, msg, e);

            CrashReporter.get().report(
                    e,
                    apkInfo.pkgName,
                    ClientContext.get().getProcessName(),
                    "INSTALL_FAILED",
                    null
            );
        }

        // The same AppProceedInfo object passed in, now filled by succeed or fail.
        return session.result;
    }

    private void runInstall(InstallSession session) {
        // Starts the session, which notifies observers of the start, and then runs the stages in
        // order. Each stage ends the session through fail on error, so isFinished is checked after
        // each one.
        session.begin("installAppLocked performance", 0, true);
        // Progress ranges by stage: parse 0 to 0.1, copy 0.1 to 0.35, libraries 0.35 to 0.4, oat
        // 0.4 to 0.9, save 0.9 to 0.95; the third argument is the time estimate in milliseconds.
        session.progress.setProgresses(0.0f, 0.1f, 20000, true);

        // flag 0x10: prefer using the system apk
        Logger.printAll(TAG, "installAppLocked path: ", session.apkInfo.apkPath, " preferUseSystem:", session.hasFlag(0x10));

        parsePackage(session);
        if (session.isFinished()) {
            return;
        }

        Logger.debugf(TAG, "pkg:%s versionName:%s versionCode:%s", session.parsedPkg.packageName, session.parsedPkg.mVersionName, session.parsedPkg.mVersionCode);
        session.logStep("install(" + session.apkInfo.pkgName + ") prepare OK using: ");
        session.progress.setProgresses(0.1f, 0.35f, 0, true);

        copyToMirror(session);
        if (session.isFinished()) {
            return;
        }
        session.logStep("install(" + session.apkInfo.pkgName + ") copy files OK using: ");
        session.progress.setProgresses(0.35f, 0.4f, 10000, true);

        copyLibraries(session);
        if (session.isFinished()) {
            return;
        }
        session.logStep("install(" + session.apkInfo.pkgName + ") copy libraries OK using: ");
        // estimate the dex-opt time from the dex size, at least one minute
        long dexOptEst = session.dexTotalBytes / 600;
        // For example, 30 MiB of dex (31,457,280 bytes) divided by 600 gives about 52,428 ms, so
        // the 60,000 ms floor applies; 60 MiB gives about 104,857 ms.
        long dexOptGuessMillis = (dexOptEst < 60 * 1000) ? 60 * 1000 : dexOptEst;
        session.progress.setProgresses(0.4f, 0.9f, dexOptGuessMillis, true);

        generateOat(session);
        if (session.isFinished()) {
            return;
        }
        session.logStep("install(" + session.apkInfo.pkgName + ") generate oat-files OK using: ");
        session.progress.setProgresses(0.9f, 0.95f, 10000, true);

        savePackage(session);
        if (session.isFinished()) {
            return;
        }
        session.logStep("install(" + session.apkInfo.pkgName + ") save package OK using: ");
        session.progress.setProgresses(1f, 1f, 0, true);

        // Observers hear of the finish before the package-added broadcast; the last argument says
        // whether an earlier version existed.
        session.succeed();
        String pkgName = session.apkInfo.pkgName;
        GuestActivityManager.sendPackageAdded(pkgName, session.pkgSettings.appId, session.existingPkg != null);
    }

    /**
     * Parses and checks the package and builds the whole install plan in the session: ABI and
     * helper choice, data migration, removal of old files, whether to use system files, the files
     * to copy, the dex files to optimize, libraries and dependencies. Nothing is copied here
     * except data moves and dex extraction for pre-optimized apps.
     */
    private void parsePackage(InstallSession session) {
        // parse & check package
        session.parsedPkg = null;
        try {
            session.parsedPkg = PackageParserG.parse(session.apkInfo);
        } catch (Throwable e) {
            final String msg = ClientContext.get().getString(StringRes.string.apk_parse_failed) + ": " + e.getMessage();
            // clearSrcPath forgets the stored source only if it is this APK, so a broken source is
            // not retried by later reinstalls.
            session.clearSrcPath();
            session.fail(AppProceedInfo.Code.APK_INVALID, msg);
            Logger.error(TAG, msg, e);
            return;
        }

        if (session.parsedPkg == null || session.parsedPkg.packageName == null) {
            final String msg = ClientContext.get().getString(StringRes.string.apk_parse_failed);
            session.clearSrcPath();
            session.fail(AppProceedInfo.Code.APK_INVALID, msg);
            return;
        }
        // For an update, the parsed name must equal the name the APK info reported, or the install
        // fails without changing files.
        if (session.existingPkg != null && !session.parsedPkg.packageName.equals(session.apkInfo.pkgName)) {
            final String msg = ClientContext.get().getString(StringRes.string.package_name_mismatch, session.parsedPkg.packageName, session.apkInfo.pkgName, session.apkInfo.apkPath);
            session.clearSrcPath();
            session.fail(AppProceedInfo.Code.FAIL, msg);
            return;
        }

        Logger.verbosef(TAG, "parsePackage version=%s vs (%s)%s",
                ApplicationInfoCompat2.Util.getLongVersionCode(session.parsedPkg.applicationInfo),
                session.parsedPkg.mVersionCodeMajor,
                session.parsedPkg.mVersionCode
        );

        // initialize state information
        session.srcFile = new GFile(session.apkInfo.apkPath);
        session.abiHelper = NativeLibraryHelperCompat.createAbiHelper(session.apkInfo);

        // No usable ABI: the session is marked NEED_DELETE, so fail does not save an installing
        // record for the package.
        if (session.abiHelper.getPrimaryAbi() == null) {
            final String msg = ClientContext.get().getString(StringRes.string.abi_unsupported, Arrays.toString(session.abiHelper.getSupportedAbis()));
            session.markNeedDelete();
            session.fail(AppProceedInfo.Code.FAIL, msg);
            return;
        }

        // The helper URI decides which side the files go to; choosing MIRROR_URI means every later
        // file operation targets the mirror, which then needs the secondary helper installed and
        // running.
        session.helperUri = resolveHelperUri(session.apkInfo.pkgName, session.abiHelper.getSupportedAbis());
        session.installToMirror = session.helperUri.equals(Gaia32bit64bitProvider.MIRROR_URI);
        if (session.installToMirror) {
            if (!ClientContext.get().isAppInstalled(TagUtils.SECONDARY_HELPER_PKG)) {
                final String msg = ClientContext.get().getString(StringRes.string.helper_not_installed);
                session.fail(AppProceedInfo.Code.HELPER_NO_INSTALL, msg);
                return;
            }
            MirrorController.start(false);
            if (!MirrorController.isRunning()) {
                final String msg = ClientContext.get().getString(StringRes.string.helper_not_started);
                session.fail(AppProceedInfo.Code.HELPER_NO_REL_START, msg);
                return;
            }
        }
        Logger.verbosef(TAG, "installToMirror: %s", session.installToMirror);

        // Existing data is adjusted before new files are written: framework packages lose their
        // legacy data, and other packages have legacy data migrated.
        if (session.existingPkg != null) {
            final GFile oldDataDir = new GFile(session.existingPkg.mPackageSettingG.dataPath);
            if (FrameworkPackages.isFrameworkPackage(session.apkInfo.pkgName)) {
                if (oldDataDir.isLegacy()) {
                    clearAllFiles(session.pkgSettings);
                }
            } else {
                // migrate old data to new directory and we will use new dir as default
                if (oldDataDir.isLegacy()) {
                    // migrateDataToLauncher writes its failure into session.result, so that code
                    // and message are passed to fail.
                    if (!migrateDataToLauncher(session.result, session.existingPkg.mPackageSettingG)) {
                        session.fail(session.result.code, session.result.msg);
                        return;
                    }
                }
                // If the package moves between local and mirror storage, the user, device and
                // cache data directories of user 0 are moved to follow it.
                final boolean isOldInstalledToMirror = oldDataDir.isMirror();
                if (session.installToMirror != isOldInstalledToMirror) {
                    final GFile oldUserDataDir = UserDirs.userDataDir(0, session.apkInfo.pkgName);
                    final GFile oldDeviceDataDir = UserDirs.deviceDataDir(0, session.apkInfo.pkgName);
                    final GFile oldCacheDir = UserDirs.cacheDir(0, session.apkInfo.pkgName);
                    try {
                        if (session.installToMirror) {
                            FileCompat.moveToMirror(oldUserDataDir);
                            FileCompat.moveToMirror(oldDeviceDataDir);
                            FileCompat.moveToMirror(oldCacheDir);
                        } else {
                            FileCompat.moveToLocal(oldUserDataDir.toMirror());
                            FileCompat.moveToLocal(oldDeviceDataDir.toMirror());
                            FileCompat.moveToLocal(oldCacheDir.toMirror());
                        }
                    } catch (IOException e) {
                        if (e instanceof DiskNoSpaceException) {
                            final String msg = ClientContext.get().getString(StringRes.string.disk_no_space);
                            Logger.error(TAG, msg, e);
                            session.fail(AppProceedInfo.Code.DISK_NO_SPACE, msg);
                            return;
                        }
                        Logger.error(TAG, "Unable to recover data for this app", e);
                        session.fail(AppProceedInfo.Code.FILE_OP_ERROR, "Unable to recover data for this app");
                        return;
                    }
                }
            }
        }

        // remove old package files
        if (session.existingPkg != null) {
            boolean oldInMirror = session.existingPkg.mPackageSettingG.isInstalledInMirror();
            GFile oldApkFile = UserDirs.baseApk(session.existingPkg.packageName).forMirror(oldInMirror);
            // When reinstalling from the installed location, the old base APK is the source itself
            // and must not be deleted; the old libraries and oat directory are always removed.
            if (session.isSourceFile(oldApkFile)) {
                Logger.verbosef(TAG, "actually reinstall, ignore delete old base apk file: %s", oldApkFile.getAbsolutePath());
            } else {
                FileCompat.delete(oldApkFile, oldInMirror);
                if (session.existingPkg.splitCodePaths != null) {
                    for (String apkSplit : session.existingPkg.splitCodePaths) {
                        GFile splitApkFile = UserDirs.splitApk(session.existingPkg.packageName, apkSplit).forMirror(oldInMirror);
                        FileCompat.delete(splitApkFile, oldInMirror);
                    }
                }
            }

            // remove old library
            FileCompat.delete(new GFile(session.existingPkg.mPackageSettingG.libPath), oldInMirror);

            // remove old oat
            FileCompat.delete(new GFile(session.existingPkg.mPackageSettingG.appPath, "oat"), oldInMirror);
        }

        // From here on the old files are gone, so a failure is recorded against the parsed
        // package, with its settings paths rebuilt by fail.
        session.markNewInstall();

        // create directories
        session.appDir = UserDirs.appDir(session.parsedPkg.packageName).forMirror(session.installToMirror);
        session.libDir = new GFile(session.appDir, "lib");
        // On platforms using ABI subdirectories the library dir is, for example, lib/<primary ABI
        // dir name> under the app dir, rather than lib alone.
        if (ApiLevels.usesAbiSubdir()) {
            session.libDir = new GFile(session.libDir, session.abiHelper.getPrimaryAbiDirName());
        }
        try {
            FileCompat.mkdirs(session.appDir, session.installToMirror);
            FileCompat.mkdirs(session.libDir, session.installToMirror);
        } catch (IOException e) {
            Logger.error(TAG, "mkdirs failed", e);
            session.fail(AppProceedInfo.Code.FILE_OP_ERROR, "mkdirs failed");
            CrashReporter.get().report(
                    new RuntimeException("mkdirs failed", e),
                    session.parsedPkg.packageName,
                    "supervisor",
                    "INSTALL_FAIL",
                    null
            );
            return;
        }

        // useSystem requires that the source is the very ApkInfo object returned for the system
        // copy, and flag 0x10, which buildInstallFlags always sets.
        session.useSystem = (session.sysApkInfo != null) && (session.apkInfo == session.sysApkInfo);
        session.useSystem &= session.hasFlag(0x10);
        Logger.debugf(TAG, "useSystem[1]: %s", session.useSystem);

        ApkClassChecker classChecker = null;
        if (session.useSystem) {
            // System files are used only if the APK contains directories for the primary ABI and,
            // when there is one, the secondary ABI.
            classChecker = ApkClassChecker.scan(session.srcFile);
            session.useSystem &= hasAbiDirs(classChecker, session.abiHelper);
        }
        Logger.debugf(TAG, "useSystem[2]: %s", session.useSystem);

        session.useSystemApk = session.useSystemOat = session.useSystem;

        boolean abiSubdirSupported = ApiLevels.usesAbiSubdir();
        boolean apkHasDex = DexChecker.hasDex(session.apkInfo.apkPath, session.apkInfo.splitApk);
        Logger.debugf(TAG, "chkDexExist(%s): %s", session.apkInfo.pkgName, apkHasDex);

        session.hasDexExt = false;

        // Pre-optimized case: the APK has no dex and system files were not chosen. It needs a
        // system copy whose classes are readable and platform support for ABI subdirectories; the
        // dex is then extracted into the oat directory.
        if (!apkHasDex && !session.useSystem) {
            if (session.sysApkInfo == null) {
                String msg = "Ask to install pre-optimized app(" + session.apkInfo.pkgName + ") but system got none actually";
                session.fail(AppProceedInfo.Code.APK_INVALID, msg);
                CrashReporter.get().report(
                        new RuntimeException(msg),
                        session.parsedPkg.packageName,
                        "supervisor",
                        "INSTALL_PRE_BUILD",
                        null
                );
                return;
            }

            // The class checker is built from the system APK only if the useSystem check above did
            // not already scan the source.
            if (classChecker == null) {
                classChecker = ApkClassChecker.scan(new File(session.sysApkInfo.apkPath));
            }

            if (!classChecker.hasClasses()) {
                final String msg = "No classes found in any readable file for pre-optimized app(" + session.apkInfo.pkgName + ").";
                session.fail(AppProceedInfo.Code.OAT_NO_READABLE, msg);
                CrashReporter.get().report(
                        new RuntimeException(msg),
                        session.parsedPkg.packageName,
                        "supervisor",
                        "INSTALL_PRE_BUILD",
                        null
                );
                return;
            }

            if (!abiSubdirSupported) {
                final String msg = "Can not get classes from any readable file for pre-optimized app(" + session.apkInfo.pkgName + ").";
                session.fail(AppProceedInfo.Code.OAT_NO_READABLE, msg);
                CrashReporter.get().report(
                        new RuntimeException(msg),
                        session.parsedPkg.packageName,
                        "supervisor",
                        "INSTALL_PRE_BUILD",
                        null
                );
                return;
            }

            // From here the system APK is the source, and both the APK and the oat come from the
            // system side.
            session.srcFile = new GFile(session.sysApkInfo.apkPath);
            session.useSystemApk = session.useSystemOat = true;

            GFile oatdir = UserDirs.oatDir(session.apkInfo.pkgName);

            // The oat directory is recreated empty, extracted into, made world-readable, and moved
            // to the mirror when installing there.
            FileUtils2.deleteRecursively(oatdir);
            try {
                FileUtils2.makeDirs(oatdir);
                session.hasDexExt = OatUtils.extractDex(oatdir.getAbsolutePath(), classChecker.classFiles());
                session.oatFile = oatdir.forMirror(session.installToMirror);
                FileUtils2.chmod(oatdir.getAbsolutePath(), 0755);
                if (session.installToMirror) {
                    FileCompat.moveToMirror(oatdir);
                }
            } catch (DiskNoSpaceException e) {
                final String msg = ClientContext.get().getString(StringRes.string.disk_no_space);
                Logger.error(TAG, msg, e);
                session.fail(AppProceedInfo.Code.DISK_NO_SPACE, msg);
                return;
            } catch (Throwable e) {
                final String msg = "Failed to get classes from any readable file for pre-optimized app(" + session.apkInfo.pkgName + ").";
                Logger.error(TAG, msg, e);

                session.fail(AppProceedInfo.Code.FILE_OP_ERROR, msg);

                CrashReporter.get().report(
                        new RuntimeException(msg, e),
                        session.parsedPkg.packageName,
                        "supervisor",
                        "INSTALL_PRE_BUILD",
                        null
                );
                return;
            }
        }

        // collect the files to copy and the dex files
        session.installFile = null;
        // The plan lists are reset on every call, so nothing carries over from an earlier session
        // state.
        session.splitTargets = null;
        session.filesToCopy = new LinkedList<String>();
        session.mirrorCopies = new HashMap<String, String>();
        session.totalCopyBytes = 0;
        session.dexFilePaths = new LinkedList<String>();
        session.dexTotalBytes = 0;

        // With the system APK in use nothing is copied: the install file is the system path and
        // the splits keep their parsed paths.
        if (session.useSystemApk) {
            session.installFile = new GFile(session.srcFile.getAbsolutePath());
            if (session.parsedPkg.splitCodePaths != null) {
                session.splitTargets = Arrays.asList(session.parsedPkg.splitCodePaths);
            } else {
                session.splitTargets = new LinkedList<String>();
            }
        } else {
            session.installFile = UserDirs.baseApk(session.apkInfo.pkgName).forMirror(session.installToMirror);
            session.splitTargets = new LinkedList<String>();

            // sameFile: the target is the source's own mirror path, so the file goes through
            // copyFileToMirror; otherwise it is queued source to target in mirrorCopies, unless
            // the target already is the source.
            final boolean sameFile = session.srcFile.toMirror().equals(session.installFile);
            final boolean sourceIsTarget = session.isSourceFile(session.installFile);
            final boolean copyRequired = !sourceIsTarget;
            if (sameFile) {
                session.filesToCopy.add(session.srcFile.getAbsolutePath());
                session.totalCopyBytes += session.srcFile.length();
            } else if (copyRequired) {
                session.mirrorCopies.put(session.srcFile.getAbsolutePath(), session.installFile.getAbsolutePath());
                session.totalCopyBytes += session.srcFile.length();
            }
            // flag 0x20: no dex files are generated
            if (!session.useSystem && !session.hasFlag(0x20)) {
                // Only one dex source for the base is queued: the installed APK when it has dex,
                // otherwise the extracted oat output.
                if (apkHasDex) {
                    session.dexFilePaths.add(session.installFile.getAbsolutePath());
                    session.dexTotalBytes += session.srcFile.length();
                } else if (session.hasDexExt) {
                    session.dexFilePaths.add(session.oatFile.getAbsolutePath());
                    session.dexTotalBytes += session.oatFile.length();
                }
            }

            // copy split files
            if (session.parsedPkg.splitCodePaths != null) {
                // Each existing split file gets a target in the app directory and follows the same
                // copy rule as the base; a split is added for optimization only if it contains
                // dex.
                for (String apkSplit : session.parsedPkg.splitCodePaths) {
                    File splitFile = new File(apkSplit);
                    if (splitFile.exists() && !splitFile.isDirectory()) {
                        GFile dest = UserDirs.splitApk(session.apkInfo.pkgName, splitFile.getName()).forMirror(session.installToMirror);
                        session.splitTargets.add(dest.getAbsolutePath());
                        if (sameFile) {
                            session.filesToCopy.add(apkSplit);
                            session.totalCopyBytes += splitFile.length();
                        } else if (copyRequired) {
                            session.mirrorCopies.put(apkSplit, dest.getAbsolutePath());
                            session.totalCopyBytes += splitFile.length();
                        }
                        if (!session.useSystem && !session.hasFlag(0x20) && DexChecker.fileHasDex(splitFile)) {
                            session.dexFilePaths.add(dest.getAbsolutePath());
                            session.dexTotalBytes += splitFile.length();
                        }
                    }
                }
            }
        }

        // check required library
        if (session.parsedPkg.usesLibraries != null) {
            // A required library that fails to install fails the whole install; a full disk is
            // reported as DISK_NO_SPACE.
            for (String lib : session.parsedPkg.usesLibraries) {
                try {
                    LibraryRegistry.installLibrary(lib, session.installToMirror);
                } catch (DiskNoSpaceException e) {
                    final String msg = ClientContext.get().getString(StringRes.string.disk_no_space);
                    Logger.error(TAG, msg, e);
                    session.fail(AppProceedInfo.Code.DISK_NO_SPACE, msg);
                    return;
                } catch (Throwable e) {
                    final String msg = "install used library(" + lib + ") failed";
                    Logger.error(TAG, msg, e);
                    session.fail(AppProceedInfo.Code.USE_LIBRARY_INSTALL_FAIL, msg);
                    CrashReporter.get().report(
                            new RuntimeException(msg, e),
                            session.parsedPkg.packageName,
                            "supervisor",
                            "INSTALL",
                            null
                    );
                    return;
                }
            }
        }

        if (session.parsedPkg.usesLibrariesOptional != null) {
            for (Iterator<String> i = session.parsedPkg.usesLibrariesOptional.iterator(); i.hasNext(); ) {
                String lib = i.next();
                try {
                    LibraryRegistry.installLibrary(lib, session.installToMirror);
                } catch (DiskNoSpaceException e) {
                    final String msg = ClientContext.get().getString(StringRes.string.disk_no_space);
                    Logger.error(TAG, msg, e);
                    session.fail(AppProceedInfo.Code.DISK_NO_SPACE, msg);
                    return;
                } catch (Throwable e) {
                    final String msg = "install used library(" + lib + ")(optional) failed";
                    Logger.warn(TAG, msg);
                    // Optional libraries that fail are removed from the parsed package through the
                    // iterator, so the saved record no longer lists them; a full disk still fails
                    // the install.
                    i.remove();
                }
            }
        }

        // check dependency packages
        LinkedHashMap<String, PkgUtils.DependStatus> relatedDeps = PkgUtils.getDependencies(session.parsedPkg);
        // Dependencies are checked in the map's insertion order; a MUST dependency that Android
        // lacks fails the install at once, while an optional one is still passed to
        // installDependency.
        if (relatedDeps.size() > 0) {
            PackageManager pm = ClientContext.get().getPackageManager();
            for (Map.Entry<String, PkgUtils.DependStatus> e : relatedDeps.entrySet()) {
                String packageName = e.getKey();
                PkgUtils.DependStatus dependStatus = e.getValue();
                try {
                    pm.getPackageInfo(packageName, 0);
                } catch (PackageManager.NameNotFoundException ex) {
                    String msg = "related app(" + packageName + ") not exist in system";
                    if (dependStatus == PkgUtils.DependStatus.MUST) {
                        session.fail(AppProceedInfo.Code.REL_APP_NOT_EXIST, msg);
                        return;
                    }

                    Logger.warn(TAG, msg + ", skip");
                }

                // The package's own name is skipped, compared without case, so a self-reference
                // does not recurse.
                if (packageName.equalsIgnoreCase(session.parsedPkg.packageName)) {
                    continue;
                }
                AppProceedInfo relPinfo = installDependency(packageName);
                if (!relPinfo.isFailed()) {
                    continue;
                }
                String msg = "related app(" + packageName + ") install failed: " + relPinfo.msg;
                // A failed MUST dependency stops the install unless FrameworkAppChecker allows
                // skipping it; a failed optional one is only logged.
                if (dependStatus == PkgUtils.DependStatus.MUST) {
                    Logger.error(TAG, msg, new RuntimeException(msg));
                    if (!FrameworkAppChecker.canSkipDependency(packageName)) {
                        session.fail(AppProceedInfo.Code.REL_APP_INSTALL_FAIL, msg);
                        return;
                    }
                    continue;
                }
                Logger.warn(TAG, msg + ", skip");
            }
        }

        Logger.verbosef(TAG, "package(%s) useSystem=%s hasExtDex=%s installToMirror=%s, dexFiles=%s",
                session.parsedPkg.packageName, session.useSystem, session.hasDexExt, session.installToMirror, session.dexFilePaths);
    }

    /**
     * Runs the copy plan: mirror copies first, then source-to-target copies, each mapped into the
     * 0.1 to 0.35 progress band in proportion to its bytes. Afterwards the stored source path
     * points at the install file.
     */
    private void copyToMirror(final InstallSession session) {
        long bytes = 0;
        for (String src : session.filesToCopy) {
            final GFile srcFile = new GFile(src);
            long size = srcFile.length();
            // Example: with totalCopyBytes of 100 MB, a 40 MB first file spans 0.1 to 0.2 and a
            // following 60 MB file spans 0.2 to 0.35.
            float minProgress = 0.1f + ((bytes * 0.25f) / session.totalCopyBytes);
            float maxProgress = 0.1f + ((bytes * 0.25f + size * 0.25f) / session.totalCopyBytes);
            try {
                copyFileToMirror(srcFile, session.progress, minProgress, maxProgress);
                bytes += size;
            } catch (IOException e) {
                // A failed mirror copy removes its partial mirror file before the session fails.
                FileCompat.delete(srcFile.toMirror(), true);
                if (e instanceof DiskNoSpaceException) {
                    final String msg = ClientContext.get().getString(StringRes.string.disk_no_space);
                    Logger.error(TAG, msg, e);
                    session.fail(AppProceedInfo.Code.DISK_NO_SPACE, msg);
                    return;
                }
                Logger.error(TAG, "Unable to copy the package file to mirror.", e);
                session.fail(AppProceedInfo.Code.FILE_OP_ERROR, "Unable to copy the package file to mirror.");
                return;
            }
        }
        for (Map.Entry<String, String> entry : session.mirrorCopies.entrySet()) {
            final GFile src = new GFile(entry.getKey());
            final GFile dest = new GFile(entry.getValue());
            final long size = src.length();
            float minProgress = 0.1f + ((bytes * 0.25f) / session.totalCopyBytes);
            float maxProgress = minProgress + (size * 0.25f) / session.totalCopyBytes;
            try {
                copyFileWithProgress(src, dest, session.progress, minProgress, maxProgress, session.installToMirror);
                FileCompat.makeReadable(dest, session.installToMirror);
                bytes += size;
            } catch (IOException e) {
                // On failure the install file is deleted, not the failed target, so a broken base
                // APK is not left behind.
                FileCompat.delete(session.installFile, session.installToMirror);
                if (e instanceof DiskNoSpaceException) {
                    final String msg = ClientContext.get().getString(StringRes.string.disk_no_space);
                    Logger.error(TAG, msg, e);
                    session.fail(AppProceedInfo.Code.DISK_NO_SPACE, msg);
                    return;
                }
                Logger.error(TAG, "Unable to copy the package file.", e);
                session.fail(AppProceedInfo.Code.FILE_OP_ERROR, "Unable to copy the package file.");
                return;
            }
        }
        // saveSrcPath runs only after every copy succeeded, so later reinstalls use the installed
        // copy as their source.
        session.saveSrcPath();
        Logger.verbosef(TAG, "srcPath: %s", session.pkgSettings.srcPath);
    }

    private static void copyLibraries(InstallSession session) {
        // Skipped when system files are used, because the native libraries then come from the
        // system APK.
        if (!session.useSystem) {
            ChkInstallCopyLibraries.exec(session);
        }
    }

    private static void generateOat(InstallSession session) {
        // Optimizes each queued dex file for the primary ABI on the install side; the first
        // failure ends the session with OAT_GEN_FAIL and reports the odex path.
        String abi = session.abiHelper.getPrimaryAbi();
        for (String path : session.dexFilePaths) {
            File dexFile = new File(path);
            String oatPath = OatUtils.getOdexPath(dexFile, abi);
            try {
                OatUtils.generate(dexFile, oatPath, abi, session.installToMirror);
            } catch (Throwable e) {
                final String msg = "generate optimized file(" + oatPath + ") failed: " + e.getMessage();
                Logger.error(TAG, msg, e);

                final String reason = "Generate optimized apk failed.";
                session.fail(AppProceedInfo.Code.OAT_GEN_FAIL, reason);

                // report generic error
                Bundle args = new Bundle();
                args.putString("odex-path", oatPath);
                CrashReporter.get().report(
                        e,
                        session.parsedPkg.packageName,
                        "supervisor",
                        "INSTALL",
                        args
                );
                return;
            }
        }
    }

    private void savePackage(InstallSession session) {
        // The split targets become the saved split paths of both the package and its settings.
        session.parsedPkg.splitCodePaths = session.splitTargets.toArray(new String[session.splitTargets.size()]);

        PackageSettingG ps = session.pkgSettings;
        // Both times come from the session's start; firstInstallTime is set only on a new install,
        // so an update keeps the original value.
        if (session.existingPkg != null) {
            ps.lastUpdateTime = session.startTime;
        } else {
            ps.firstInstallTime = session.startTime;
            ps.lastUpdateTime = session.startTime;
        }

        session.parsedPkg.mPackageSettingG = ps;

        ps.splitCodePaths = session.splitTargets.toArray(new String[session.splitTargets.size()]);
        ps.packageName = session.parsedPkg.packageName;
        ps.appPath = session.appDir.getAbsolutePath();
        ps.apkPath = session.installFile.getAbsolutePath();
        ps.libPath = session.libDir.getAbsolutePath();
        ps.dataPath = UserDirs.userDataDir(0, ps.packageName).forMirror(session.installToMirror).getAbsolutePath();

        ps.primaryAbi = session.abiHelper.getPrimaryAbi();
        ps.supportedAbis = session.abiHelper.getSupportedAbis();
        ps.secondaryAbi = session.abiHelper.getSecondaryAbi();
        ps.runningAbi = ps.primaryAbi;
        ps.useSystem = session.useSystem;
        ps.useSystemApk = session.useSystemApk;
        ps.useSystemOat = session.useSystemOat;
        ps.hasDexExt = session.hasDexExt;
        // The app id comes from the process tracker and is converted through
        // GaiaUserHandle.getVappId.
        ps.appId = GaiaUserHandle.getVappId(processTracker.allocateAppId(session.parsedPkg));

        ps.dexFilePaths = new String[session.dexFilePaths.size()];
        ps.launchable = session.parsedPkg.isLaunchable();

        int i = 0;
        for (String path : session.dexFilePaths) {
            try {
                // Stored in canonical form; a failure here stops the save before anything is
                // written to the registry.
                ps.dexFilePaths[i++] = new File(path).getCanonicalPath();
            } catch (IOException e) {
                String msg = "NEVER HAPPEN: calc canonical path of file(" + path + ") failed";
                Logger.error(TAG, msg, e);
                session.fail(AppProceedInfo.Code.FAIL, msg);

                // report generic error
                CrashReporter.get().report(
                        new RuntimeException(msg, e),
                        session.parsedPkg.packageName,
                        "supervisor",
                        "INSTALL",
                        null
                );
                return;
            }
        }

        // A successful install resets state, code, message and flags; flag 2 is set when the
        // system copy has a newer version than the installed one.
        try {
            session.parsedPkg.state = PackageG.State.DEFAULT;
            session.parsedPkg.stateCode = PackageG.StateCode.DEFAULT;
            session.parsedPkg.stateMsg = null;
            session.parsedPkg.clearStateFlags();
            if(session.sysApkInfo != null && session.parsedPkg.compareVersion(session.sysApkInfo.getPackageInfo()) < 0){
                session.parsedPkg.setStateFlags(2);
            }
            // Only after this write does the registry hold the installed package; failures map to
            // DISK_NO_SPACE or FILE_OP_ERROR.
            packageRegistry.saveInstalled(session.parsedPkg);
        } catch (IOException e) {
            if (e instanceof DiskNoSpaceException) {
                final String msg = ClientContext.get().getString(StringRes.string.disk_no_space);
                Logger.error(TAG, msg, e);
                session.fail(AppProceedInfo.Code.DISK_NO_SPACE, msg);
                return;
            }
            Logger.error(TAG, "Unable to save installed package info.", e);
            session.fail(AppProceedInfo.Code.FILE_OP_ERROR, "Unable to save installed package info.");
            return;
        }
    }

    /**
     * Copies a file to its mirror path and maps the callback's byte counts onto the given progress
     * band.
     */
    private void copyFileToMirror(final GFile srcFile, final GInstallProgress progress, final float minProgress, final float maxProgress) throws IOException {
        Logger.debugf(TAG, "copy to mirror: %s", srcFile.getAbsolutePath());

        final long size = srcFile.length();
        FileCompat.copyToMirror(srcFile, new ProgressCallback() {
            private long copiedBytes = 0;

            @Override
            public final void onValueFeedback(Object value) {
                addProgress((Long) value);
            }

            private void addProgress(Long value) {
                copiedBytes += value;
                // The callback reports chunk sizes as Long values; for example a band of 0.1 to
                // 0.2 with half the bytes copied gives 0.15.
                progress.setProgress(minProgress + (maxProgress - minProgress) * copiedBytes / size);
            }
        });
    }

    /**
     * Same band mapping as copyFileToMirror, for a copy from src to dest on the chosen side.
     */
    private void copyFileWithProgress(final GFile src, final GFile dest, final GInstallProgress progress, final float minProgress, final float maxProgress, final boolean toMirror) throws IOException {
        Logger.debugf(TAG, "copy file '%s' to '%s'",
                src.getAbsolutePath(), dest.getAbsolutePath());

        final long size = src.length();
        FileCompat.copy(src, dest, new ProgressCallback() {
            private long copiedBytes = 0;

            @Override
            public final void onValueFeedback(Object value) {
                addProgress((Long) value);
            }

            private void addProgress(Long value) {
                copiedBytes += value;
                progress.setProgress(minProgress + (maxProgress - minProgress) * copiedBytes / size);
            }
        }, toMirror);
    }

    /**
     * True when the checker finds the primary ABI directory and, if a secondary ABI exists, its
     * directory too.
     */
    private static boolean hasAbiDirs(ApkClassChecker classChecker, NativeLibraryHelperCompat.ABIHelper abiHelper) {
        boolean ok = classChecker.hasDir(abiHelper.getPrimaryAbiDirName());
        if (abiHelper.getSecondaryAbi() != null) {
            ok = ok && classChecker.hasDir(abiHelper.getSecondaryAbiDirName());
        }
        return ok;
    }

    /**
     * Chooses the helper URI for a package. Special-ABI packages use the secondary URI on a 64-bit
     * host, and on other hosts only when secondary ABIs exist and the helper app is installed.
     * Other packages choose by their normalized ABIs: on a 64-bit host PRIMARY only if they need
     * primary, otherwise SECONDARY only if they need secondary.
     */
    @NonNull
    private static Uri resolveHelperUri(String packageName, String[] abi) {
        if (FrameworkPackages.isSpecialAbiPackage(packageName)) {
            if (TagUtils.IS_64BIT_HOST) {
                return Gaia32bit64bitProvider.SECONDARY_URI;
            } else {
                if (NativeLibraryHelperCompat.SECONDARY_ABIS != null && ClientContext.get().isAppInstalled(TagUtils.SECONDARY_HELPER_PKG)) {
                    return Gaia32bit64bitProvider.SECONDARY_URI;
                } else {
                    return Gaia32bit64bitProvider.PRIMARY_URI;
                }
            }
        } else {
            abi = NativeLibraryHelperCompat.normalizeAbis(abi);
            if (TagUtils.IS_64BIT_HOST) {
                if (NativeLibraryHelperCompat.needsPrimary(abi)) {
                    return Gaia32bit64bitProvider.PRIMARY_URI;
                } else {
                    return Gaia32bit64bitProvider.SECONDARY_URI;
                }
            } else {
                if (NativeLibraryHelperCompat.needsSecondary(abi)) {
                    return Gaia32bit64bitProvider.SECONDARY_URI;
                } else {
                    return Gaia32bit64bitProvider.PRIMARY_URI;
                }
            }
        }
    }

    /**
     * uninstall package
     *
     * @param packageName package
     */
    @Override
    public final boolean uninstall(String packageName) {
        // Holds the package monitor, so it cannot overlap an install of the same package. It
        // returns false only when the package or its settings are missing; a failed removal still
        // returns true, with the failure in the proceed record.
        checkReady();
        synchronized (getPkgLock(packageName)) {
            PackageG existingPkg = getPackageLocked(packageName);
            if (existingPkg == null || existingPkg.mPackageSettingG == null) {
                return false;
            }
            final PackageSettingG ps = existingPkg.mPackageSettingG;
            Logger.debugf(TAG, "uninstallPackageLocked with pkg(%s)", ps.packageName);

            AppProceedInfo proceedInfo = new AppProceedInfo(3, -1);
            proceedInfo.setApkInfo(new ApkInfo(ps.packageName, ps.apkPath, ps.splitCodePaths));

            // Start and finish notifications bracket the removal, and the finish is sent in
            // finally, so observers always get it.
            putProceedInfo(ps.packageName, proceedInfo);
            notifyStartProceed(proceedInfo);
            try {
                // The mirror controller is started first for packages stored on the mirror side.
                if (ps.isInstalledInMirror()) {
                    MirrorController.start(true);
                }
                packageRegistry.removePackage(ps.packageName);
                Logger.debugf(TAG, "uninstallPackageLocked saved pkg(%s) finished", ps.packageName);
                GuestActivityManager.sendPackageRemoved(ps.packageName, ps.appId, true, false);
                proceedInfo.success();
            } catch (Throwable e) {
                Logger.printStack(TAG, e);
                proceedInfo.make(AppProceedInfo.Code.FAIL, "Weired fail to uninstall package(" + ps.packageName + "): " + e.getMessage());
            } finally {
                notifyFinishProceed(proceedInfo);
            }
        }
        return true;
    }

    /**
     * Same removal as uninstall, without taking the package monitor or looking the package up.
     */
    private void uninstallLocked(PackageSettingG ps) {
        Logger.debugf(TAG, "uninstallPackageLocked with pkg(%s)", ps.packageName);

        AppProceedInfo proceedInfo = new AppProceedInfo(3, -1);
        proceedInfo.setApkInfo(new ApkInfo(ps.packageName, ps.apkPath, ps.splitCodePaths));

        putProceedInfo(ps.packageName, proceedInfo);
        notifyStartProceed(proceedInfo);
        try {
            if (ps.isInstalledInMirror()) {
                MirrorController.start(true);
            }
            packageRegistry.removePackage(ps.packageName);
            Logger.debugf(TAG, "uninstallPackageLocked saved pkg(%s) finished", ps.packageName);
            String packageName = ps.packageName;
            GuestActivityManager.sendPackageRemoved(packageName, ps.appId, true, false);
            proceedInfo.success();
        } catch (Throwable e) {
            Logger.printStack(TAG, e);
            proceedInfo.make(AppProceedInfo.Code.FAIL, "Weired fail to uninstall package(" + ps.packageName + "): " + e.getMessage());
        } finally {
            notifyFinishProceed(proceedInfo);
        }
    }

    /**
     * get guest app information
     *
     * @param packageName package
     * @return info of guest app, {@code NULL} if guest app does not exist
     */
    @Override
    public final GuestAppInfo getAppInfo(String packageName) {
        // Read lock only: the lookup and the conversion to GuestAppInfo happen under it.
        checkReady();
        ReentrantReadWriteLock.ReadLock readLock = rwLock.readLock();
        readLock.lock();
        try {
            PackageG pkg = packages.get(packageName);
            if (pkg == null) {
                return null;
            } else {
                return pkg.getAppInfo();
            }
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Read-locked lookup; returns null for unknown names.
     */
    private PackageG getPackageSafe(String packageName) {
        ReentrantReadWriteLock.ReadLock readLock = rwLock.readLock();
        readLock.lock();
        try {
            return packages.get(packageName);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * get virtual user id that guest app available
     */
    @Override
    public final int[] getVuserIds(String packageName) {
        // Returns an empty array, never null, for unknown packages or packages without settings.
        checkReady();
        ReentrantReadWriteLock.ReadLock readLock = rwLock.readLock();
        readLock.lock();
        try {
            PackageG existingPkg = packages.get(packageName);
            if (existingPkg == null || existingPkg.mPackageSettingG == null) {
                return new int[0];
            }
            return existingPkg.mPackageSettingG.getVuserIds();
        } finally {
            readLock.unlock();
        }
    }

    /**
     * @return the last operation recorded for the package, or {@code NULL}
     */
    @Override
    public final AppProceedInfo getProceedInfo(String packageName) {
        checkReady();
        ReentrantReadWriteLock.ReadLock readLock = rwLock.readLock();
        readLock.lock();
        try {
            return proceedInfos.get(packageName);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * The package's operation while it is still proceeding, otherwise {@code NULL}.
     */
    @Override
    public final AppProceedInfo queryStartInfo(String packageName, int flags) {
        // Returns null both when nothing is recorded and when the recorded operation has already
        // finished.
        AppProceedInfo info = getProceedInfo(packageName);
        return (info != null && info.isProceeding()) ? info : null;
    }

    /**
     * The package's operation once it has finished, otherwise {@code NULL}.
     */
    @Override
    public final AppProceedInfo queryFinishInfo(String packageName, int flags) {
        // Returns the finished record, or null while the operation is still running or nothing was
        // recorded.
        AppProceedInfo info = getProceedInfo(packageName);
        return (info != null && !info.isProceeding()) ? info : null;
    }

    /**
     * Forgets the finished operations; those still proceeding stay, so observers registering
     * later still receive them.
     */
    @Override
    public final void clearAll() {
        checkReady();
        ReentrantReadWriteLock.WriteLock writeLock = rwLock.writeLock();
        writeLock.lock();
        try {
            // Removal through the values view updates the map itself under the write lock.
            proceedInfos.values().removeIf(info -> !info.isProceeding());
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public final boolean isLoaded(String packageName) {
        // Presence in the in-memory table only, whatever state the package is in.
        checkReady();
        ReentrantReadWriteLock.ReadLock readLock = rwLock.readLock();
        readLock.lock();
        try {
            return packages.containsKey(packageName);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Sends the start to each registered observer, counting down from beginBroadcast's count. A
     * RemoteException from one observer is logged and the rest still get the call, and
     * finishBroadcast always ends the pass.
     */
    private void notifyStartProceed(AppProceedInfo info) {
        Logger.verbosef(TAG, "notifyAppStartProceed: %s", info);

        ReentrantReadWriteLock.WriteLock writeLock = rwLock.writeLock();
        writeLock.lock();
        try {
            int i = observers.beginBroadcast();
            while (--i >= 0) {
                try {
                    observers.getBroadcastItem(i).onAppProceedStart(info);
                } catch (RemoteException e) {
                    Logger.printStack(TAG, e);
                }
            }
            observers.finishBroadcast();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Same broadcast pattern as notifyStartProceed, for the finish of an operation.
     */
    private void notifyFinishProceed(AppProceedInfo info) {
        Logger.verbosef(TAG, "notifyAppFinishProceed: %s", info);

        ReentrantReadWriteLock.WriteLock writeLock = rwLock.writeLock();
        writeLock.lock();
        try {
            int i = observers.beginBroadcast();
            while (--i >= 0) {
                try {
                    observers.getBroadcastItem(i).onAppProceedFinish(info);
                } catch (RemoteException e) {
                    Logger.printStack(TAG, e);
                }
            }
            observers.finishBroadcast();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Broadcast to observers under the write lock, which the calling onLivePackageAdded already
     * holds; this works because the lock is reentrant.
     */
    private void notifyAppAdded(PackageG pkgG) {
        Logger.verbosef(TAG, "notifyAppAdded: %s", pkgG.packageName);
        ReentrantReadWriteLock.WriteLock writeLock = rwLock.writeLock();
        writeLock.lock();
        try {
            int i = observers.beginBroadcast();
            while (--i >= 0) {
                try {
                    observers.getBroadcastItem(i).onAppAdded(pkgG.getAppInfo());
                } catch (RemoteException e) {
                    Logger.printStack(TAG, e);
                }
            }
            observers.finishBroadcast();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Broadcast of a replaced package, called with the write lock already held by
     * onLivePackageReplaced.
     */
    private void notifyAppReplaced(PackageG pkgG) {
        Logger.verbosef(TAG, "notifyAppReplaced: %s", pkgG.packageName);
        ReentrantReadWriteLock.WriteLock writeLock = rwLock.writeLock();
        writeLock.lock();
        try {
            int i = observers.beginBroadcast();
            while (--i >= 0) {
                try {
                    observers.getBroadcastItem(i).onAppReplaced(pkgG.getAppInfo());
                } catch (RemoteException e) {
                    Logger.printStack(TAG, e);
                }
            }
            observers.finishBroadcast();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Broadcast of a removal by name, called with the write lock held by onLivePackageRemoved.
     */
    private void notifyAppRemoved(String packageName) {
        Logger.verbosef(TAG, "notifyAppRemoved: %s", packageName);
        ReentrantReadWriteLock.WriteLock writeLock = rwLock.writeLock();
        writeLock.lock();
        try {
            int i = observers.beginBroadcast();
            while (--i >= 0) {
                try {
                    observers.getBroadcastItem(i).onAppRemoved(packageName);
                } catch (RemoteException e) {
                    Logger.printStack(TAG, e);
                }
            }
            observers.finishBroadcast();
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public final void registerObserver(AppObserver observer) {
        checkReady();
        Logger.verbosef(TAG, "registerObserver: %s", observer);
        ReentrantReadWriteLock.WriteLock writeLock = rwLock.writeLock();
        writeLock.lock();
        try {
            // Registration and the snapshot happen under the write lock, so no package change or
            // broadcast can slip in between.
            observers.register(observer);
            List<GuestAppInfo> packageList = new LinkedList<GuestAppInfo>();
            for (PackageG pkg : packages.values()) {
                packageList.add(pkg.getAppInfo());
            }
            List<AppProceedInfo> proceeding = new LinkedList<AppProceedInfo>();
            for (AppProceedInfo info : this.proceedInfos.values()) {
                if (info.isProceeding()) {
                    proceeding.add(info);
                }
            }
            // The new observer gets every loaded package and each operation still proceeding, in
            // one direct call rather than a broadcast; any exception is logged and not passed on.
            observer.onRegistered(packageList, proceeding);
        } catch (Throwable e) {
            Logger.printStack(TAG, e);
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public final void unregisterObserver(AppObserver observer) {
        Logger.verbosef(TAG, "unregisterObserver: %s", observer);
        ReentrantReadWriteLock.WriteLock writeLock = rwLock.writeLock();
        writeLock.lock();
        try {
            observers.unregister(observer);
        } catch (Throwable e) {
            Logger.printStack(TAG, e);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * @return {@code NULL} if no install progress exists for the package
     */
    @Override
    public final GInstallProgress getInstallProgress(String pkgName) {
        // Lock-free read; the object is the same one the install keeps updating.
        final GInstallProgress progress = installProgresses.get(pkgName);
        Logger.debugf(TAG, "install(%s) progress: %s", pkgName, progress);
        return progress;
    }

    @Override
    public final int updateInstallProgress(GInstallProgress progress) {
        // Merges into the stored progress of the same package name; an unknown package is ignored,
        // and the return value is always 0.
        GInstallProgress dst = installProgresses.get(progress.getPkgName());
        if (dst != null) {
            dst.updProgress(progress);
        }
        return 0;
    }

    @Override
    public final void onLivePackageAdded(PackageG pkgG) {
        Logger.debugf(TAG, "onLivePackageAdded: %s", pkgG.packageName);
        ReentrantReadWriteLock.WriteLock writeLock = rwLock.writeLock();
        writeLock.lock();
        try {
            packages.put(pkgG.packageName, pkgG);
            if (pkgG.isRightState()) {
                notifyAppAdded(pkgG);
                registerStaticReceivers(pkgG);
            }
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public final void onLivePackageReplaced(PackageG pkgG) {
        Logger.debugf(TAG, "onLivePackageReplaced: %s", pkgG.packageName);
        ReentrantReadWriteLock.WriteLock writeLock = rwLock.writeLock();
        writeLock.lock();
        try {
            packages.put(pkgG.packageName, pkgG);
            notifyAppReplaced(pkgG);
            registerStaticReceivers(pkgG);
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public final void onLivePackageRemoved(String packageName) {
        Logger.debugf(TAG, "onLivePackageRemoved: %s", packageName);
        ReentrantReadWriteLock.WriteLock writeLock = rwLock.writeLock();
        writeLock.lock();
        try {
            packages.remove(packageName);
            notifyAppRemoved(packageName);
            unregisterStaticReceivers(packageName);
        } finally {
            writeLock.unlock();
        }
    }

    /** Registers a host receiver per manifest receiver filter and user of the package, and one per receiver and
     *  user for broadcasts to that receiver or to the package without an action, in place of the last ones. */
    private void registerStaticReceivers(PackageG pkgG) {
        // Any receivers from earlier registrations are dropped first. Example: one receiver with 3
        // filters and one with 1, each across 2 users, gives (3+1 + 1+1) × 2 = 12 proxies.
        unregisterStaticReceivers(pkgG.packageName);
        List<StaticReceiverProxy> proxies = new ArrayList<>();
        for (PackageG.Component<android.content.pm.ActivityInfo> receiver : pkgG.receivers) {
            for (int vuserId : pkgG.mPackageSettingG.getVuserIds()) {
                int vuid = GaiaUserHandle.getVuid(vuserId, pkgG.mPackageSettingG.appId);
                // One list is shared by each receiver's filter registrations and its ACTION_DIRECT
                // registration for that user.
                List<android.content.IntentFilter> registered = new ArrayList<>();
                for (android.content.IntentFilter filter : receiver.intents) {
                    proxies.add(StaticReceiverProxy.register(ClientContext.get().getHostContext(), vuid,
                            receiver.info, filter, registered));
                }
                proxies.add(StaticReceiverProxy.register(ClientContext.get().getHostContext(), vuid, receiver.info,
                        new android.content.IntentFilter(IntentRedirector.ACTION_DIRECT), registered));
            }
        }
        staticReceivers.put(pkgG.packageName, proxies);
    }

    private void unregisterStaticReceivers(String packageName) {
        // Removing the list first means a second call for the same package finds nothing and does
        // nothing.
        List<StaticReceiverProxy> proxies = staticReceivers.remove(packageName);
        if (proxies != null) {
            for (StaticReceiverProxy proxy : proxies) {
                ClientContext.get().getHostContext().unregisterReceiver(proxy);
            }
        }
    }

    /**
     * Takes the read lock itself, like getPackageSafe, so callers need not hold it.
     */
    private PackageG getPackageLocked(String packageName) {
        ReentrantReadWriteLock.ReadLock readLock = rwLock.readLock();
        readLock.lock();
        try {
            return packages.get(packageName);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Moves the legacy app directory to the primary location and rewrites the stored paths to the
     * new prefix; for example legacy dir L and primary dir P turn L/base.apk into P/base.apk. The
     * registry is persisted afterwards; IO errors become DISK_NO_SPACE or FILE_OP_ERROR in
     * proceedInfo and a false return.
     */
    private static boolean migrateAppToLauncher(AppProceedInfo proceedInfo, PackageSettingG ps) {
        try {
            GFile legacyAppDir = UserDirs.appDir(ps.packageName).toLegacy();

            FileCompat.moveToLocal(legacyAppDir);
            final String legacyPath = legacyAppDir.getAbsolutePath();
            final String launcherPath = legacyAppDir.toPrimary().getAbsolutePath();

            // Computed before any path is rewritten, since afterwards srcPath and apkPath would no
            // longer be comparable.
            final boolean sameFile = (ps.srcPath != null) && new File(ps.srcPath).equals(new File(ps.apkPath));
            ps.appPath = PathRewriter.replacePrefix(ps.appPath, legacyPath, launcherPath);
            ps.apkPath = PathRewriter.replacePrefix(ps.apkPath, legacyPath, launcherPath);
            ps.libPath = PathRewriter.replacePrefix(ps.libPath, legacyPath, launcherPath);
            if (sameFile) {
                ps.srcPath = ps.apkPath;
            }
            // Split and dex path arrays are rewritten in place through the same prefix rule.
            PathRewriter.replacePrefixes(ps.splitCodePaths, legacyPath, launcherPath);
            PathRewriter.replacePrefixes(ps.dexFilePaths, legacyPath, launcherPath);

            Logger.debug(TAG, "migrateAppToLauncher ps.appPath: " + ps.appPath);
            Logger.debug(TAG, "migrateAppToLauncher ps.apkPath: " + ps.apkPath);
            Logger.debug(TAG, "migrateAppToLauncher ps.libPath: " + ps.libPath);
            Logger.print(TAG, "migrateAppToLauncher ps.splitCodePaths: ", ps.splitCodePaths);
            Logger.print(TAG, "migrateAppToLauncher ps.dexFilePaths: ", ps.dexFilePaths);
            PackageRegistry.get().persist();
            return true;
        } catch (IOException e) {
            if (e instanceof DiskNoSpaceException) {
                final String msg = ClientContext.get().getString(StringRes.string.disk_no_space);
                Logger.error(TAG, msg, e);
                proceedInfo.make(AppProceedInfo.Code.DISK_NO_SPACE, msg);
                return false;
            }

            final String msg = "migrate apk-files for package(" + ps.packageName + ") failed: " + e.getMessage();
            Logger.error(TAG, msg, e);
            proceedInfo.make(AppProceedInfo.Code.FILE_OP_ERROR, msg);
            return false;
        }
    }

    /**
     * Moves the legacy user, device and cache data directories for user 0; only dataPath is
     * stored, so only that prefix is rewritten before persisting.
     */
    private static boolean migrateDataToLauncher(AppProceedInfo proceedInfo, PackageSettingG ps) {
        try {
            GFile legacyUserDataDir = UserDirs.userDataDir(0, ps.packageName).toLegacy();
            GFile legacyDeviceDataDir = UserDirs.deviceDataDir(0, ps.packageName).toLegacy();
            GFile legacyCacheDir = UserDirs.cacheDir(0, ps.packageName).toLegacy();

            FileCompat.moveToLocal(legacyUserDataDir);
            FileCompat.moveToLocal(legacyDeviceDataDir);
            FileCompat.moveToLocal(legacyCacheDir);

            final String oldPath = legacyUserDataDir.getAbsolutePath();
            final String newPath = legacyUserDataDir.toPrimary().getAbsolutePath();

            ps.dataPath = PathRewriter.replacePrefix(ps.dataPath, oldPath, newPath);

            Logger.debug(TAG, "migrateDataToLauncher ps.dataPath: " + ps.dataPath);
            PackageRegistry.get().persist();
            return true;
        } catch (IOException e) {
            if (e instanceof DiskNoSpaceException) {
                final String msg = ClientContext.get().getString(StringRes.string.disk_no_space);
                Logger.error(TAG, msg, e);
                proceedInfo.make(AppProceedInfo.Code.DISK_NO_SPACE, msg);
                return false;
            }

            final String msg = "migrate data-files for package(" + ps.packageName + ") failed: " + e.getMessage();
            Logger.error(TAG, msg, e);
            proceedInfo.make(AppProceedInfo.Code.FILE_OP_ERROR, msg);
            return false;
        }
    }

    /**
     * Deletes the legacy app directory of the package and reports true in every case.
     */
    private static boolean clearAppFiles(PackageSettingG ps) {
        GFile userAppDir = UserDirs.appDir(ps.packageName).toLegacy();
        FileCompat.deleteAll(userAppDir);
        return true;
    }

    /**
     * Deletes the legacy user, device and cache data directories for user 0; the result is true in
     * every case.
     */
    private static boolean clearAllFiles(PackageSettingG ps) {
        GFile oldUserDataDir = UserDirs.userDataDir(0, ps.packageName).toLegacy();
        GFile oldDeviceDataDir = UserDirs.deviceDataDir(0, ps.packageName).toLegacy();
        GFile oldCacheDir = UserDirs.cacheDir(0, ps.packageName).toLegacy();

        FileCompat.deleteAll(oldUserDataDir);
        FileCompat.deleteAll(oldDeviceDataDir);
        FileCompat.deleteAll(oldCacheDir);

        return true;
    }

    /**
     * Shared temp root cleared at startup; reinstallExisting makes one subdirectory per package
     * under it.
     */
    private static GFile getInstallTmpDir() {
        return new GFile(UserDirs.getRootDir(), ".install.tmp");
    }

    @Override
    public final void unHideGuest(String packageName) {
        // Hands the stored source back to the system installer: a single APK goes through a
        // PendingIntent, and split sets go to UnhideGuestThread.
        checkReady();
        PackageG existingPkg = getPackageLocked(packageName);
        if (existingPkg == null) {
            return;
        }

        final PackageSettingG ps = existingPkg.mPackageSettingG;
        // Without a recorded source path there is nothing to hand over, so it returns silently.
        if (ps == null || ps.srcPath == null) {
            return;
        }

        if (ps.isInstalledInMirror()) {
            MirrorController.start(true);
        }

        Logger.verbosef(TAG, "unHideGuest: srcPath=%s, splitSrcPaths=%s", ps.srcPath, ps.splitSrcPaths);
        // A null or empty split list means a single APK; a cancelled PendingIntent is logged and
        // the call returns.
        if (ps.splitSrcPaths == null || ps.splitSrcPaths.length == 0) {
            PendingIntent intent = FileProviderHost.createInstallIntent(new GFile(ps.srcPath));
            Log.d(TAG, "startInstall: " + intent);
            try {
                intent.send();
                return;
            } catch (PendingIntent.CanceledException e) {
                Logger.error(TAG, "unHideGuest failed: " + e.getMessage(), e);
                return;
            }
        }

        new UnhideGuestThread(packageName, ps.srcPath, ps.splitSrcPaths).start();
    }

    /**
     * Mutable state of one install, filled stage by stage by parsePackage and the later stages;
     * succeed and fail end it, and finish notifies observers at most once.
     */
    private static final class InstallSession {
        public final ApkInfo apkInfo;
        public final ApkInfo sysApkInfo;
        public final int installFlags;
        public final GInstallProgress progress;
        /**
         * Null for a new install; otherwise the registered package whose settings object
         * pkgSettings shares.
         */
        public PackageG existingPkg;
        public PackageG parsedPkg;
        public GFile srcFile;
        public NativeLibraryHelperCompat.ABIHelper abiHelper;
        public Uri helperUri;
        public boolean installToMirror;
        /**
         * NEED_DELETE makes fail skip writing an installing record; set by the constructor or
         * markNeedDelete.
         */
        public PackageG.State state;
        public int stage;
        public GFile appDir;
        public GFile libDir;
        public boolean useSystem;
        public boolean useSystemApk;
        public boolean useSystemOat;
        public boolean hasDexExt;
        public GFile installFile;
        public GFile oatFile;
        public List<String> splitTargets;
        public List<String> filesToCopy;
        public Map<String, String> mirrorCopies;
        public long totalCopyBytes;
        public List<String> dexFilePaths;
        public long dexTotalBytes;
        /**
         * True for new installs, and set by markNewInstall once old files are removed; it makes
         * fail record parsedPkg with rebuilt paths.
         */
        private boolean newInstall;
        private GaiaAppManagerService service;
        private com.seltatra.gaia.InstallLogger logger;
        private PackageSettingG pkgSettings;
        private AppProceedInfo result;
        private long startTime;
        /**
         * Set by begin; only sessions begun with notification send a finish to observers.
         */
        private boolean notifiable;
        private boolean finished;

        public InstallSession(final ApkInfo apkInfo, final ApkInfo sysApkInfo, final int installFlags,
                              final AppProceedInfo result, final GInstallProgress progress,
                              final GaiaAppManagerService service, final PackageG existingPkg) {
            this.apkInfo = apkInfo;
            this.sysApkInfo = sysApkInfo;
            this.installFlags = installFlags;
            this.result = result;
            this.progress = progress;
            this.service = service;
            this.existingPkg = existingPkg;

            // For updates the settings object is the existing package's own, so changes made here
            // are visible through that package.
            this.pkgSettings = (existingPkg == null ? new PackageSettingG() : existingPkg.mPackageSettingG);

            this.newInstall = (existingPkg == null);

            // A new install with flag 8 starts as NEED_DELETE, so its failures leave no installing
            // record; all others start as NEED_FIX.
            if ((existingPkg == null) && (installFlags & 8) != 0){
                this.state = PackageG.State.NEED_DELETE;
            } else {
                this.state = PackageG.State.NEED_FIX;
            }
        }

        /**
         * Must run before any stage: it records startTime, which savePackage uses for the install
         * times, and optionally notifies observers of the start.
         */
        private void begin(final String opName, final int stage, final boolean notifyStart) {
            if (notifyStart) {
                getInstance().notifyStartProceed(result);
            }
            this.notifiable = notifyStart;
            this.finished = false;
            this.stage = stage;
            this.logger = new com.seltatra.gaia.InstallLogger(opName);
            this.startTime = System.currentTimeMillis();
            logger.mark();
        }

        private void markNeedDelete() {
            this.state = PackageG.State.NEED_DELETE;
        }

        private void markNewInstall() {
            this.newInstall = true;
        }

        /**
         * Only a stored source equal to this install's source is cleared, along with its split
         * paths.
         */
        private void clearSrcPath() {
            if ((pkgSettings.srcPath != null) && isSourceFile(new GFile(pkgSettings.srcPath))) {
                pkgSettings.srcPath = null;
                pkgSettings.splitSrcPaths = null;
            }
        }

        /**
         * Stores the install file and the split targets as the new source, provided the install
         * file exists on either side.
         */
        private void saveSrcPath() {
            if(installFile.existsAnywhere()) {
                pkgSettings.srcPath = installFile.getAbsolutePath();
                pkgSettings.splitSrcPaths = splitTargets.toArray(new String[splitTargets.size()]);
            }
        }

        /**
         * Matches the current APK path or, if set, the original path it was copied from.
         */
        private boolean isSourceFile(@NonNull GFile file) {
            return file.equals(new GFile(apkInfo.apkPath)) || ((apkInfo.apkPathOrig != null) && file.equals(new GFile(apkInfo.apkPathOrig)));
        }

        /**
         * The finished guard keeps the finish notification to one; the progress object is marked
         * ended in every case.
         */
        private void finish() {
            if (notifiable && !finished) {
                this.result.setNotifiedFinish(true);
                getInstance().notifyFinishProceed(result);
            }
            this.finished = true;
            progress.setProceedEnd(true);
        }

        public final boolean isFinished() {
            return finished;
        }

        public final void succeed() {
            Logger.infof(TAG, "install package(%s) finished OK", result.apkInfo.pkgName);
            result.make(AppProceedInfo.Code.SUCCESS, null);
            finish();
        }

        /**
         * Records the failure against parsedPkg for new installs and existingPkg otherwise, unless
         * that is null or the state is NEED_DELETE. If saving the record fails, the returned code
         * and message are replaced by that error.
         */
        public final void fail(final AppProceedInfo.Code code, String msg) {
            Logger.print(TAG, "install package(%s) failed: %s", result.apkInfo.pkgName, msg);
            AppProceedInfo.Code resultCode = code;

            // set package state
            PackageG pkg = null;
            if (newInstall) {
                pkg = parsedPkg;
            } else {
                pkg = existingPkg;
            }
            if (pkg != null && state != PackageG.State.NEED_DELETE) {
                // For new installs the settings are rebuilt with default paths so the saved record
                // is complete; when parsing never produced an ABI helper, one is made for the
                // primary process.
                if (existingPkg == null || newInstall) {
                    if (abiHelper == null) {
                        abiHelper = new NativeLibraryHelperCompat.ABIHelper(TagUtils.getPrimaryProcName());
                    }

                    pkgSettings.packageName = apkInfo.pkgName;
                    pkgSettings.appPath = UserDirs.appDir(apkInfo.pkgName).forMirror(installToMirror).getAbsolutePath();
                    pkgSettings.apkPath = UserDirs.baseApk(apkInfo.pkgName).forMirror(installToMirror).getAbsolutePath();
                    pkgSettings.libPath = pkgSettings.appPath + File.separator + "lib" +
                            (ApiLevels.usesAbiSubdir() ? (File.separator + abiHelper.getPrimaryAbiDirName()) : "");
                    pkgSettings.dataPath = UserDirs.userDataDir(0, apkInfo.pkgName).forMirror(installToMirror).getAbsolutePath();
                    pkgSettings.dexFilePaths = new String[]{};

                    pkgSettings.primaryAbi = abiHelper.getPrimaryAbi();
                    pkgSettings.supportedAbis = abiHelper.getSupportedAbis();
                    pkgSettings.secondaryAbi = abiHelper.getSecondaryAbi();
                    pkgSettings.runningAbi = pkgSettings.primaryAbi;
                    pkgSettings.useSystem = useSystem;

                }
                pkg.mPackageSettingG = pkgSettings;
                pkg.stateCode = toStateCode(resultCode);
                pkg.stateMsg = msg;
                try {
                    // Writes an installing (not installed) record with the mapped state code and
                    // message.
                    service.packageRegistry.saveInstalling(pkg);
                } catch (IOException e) {
                    if (e instanceof DiskNoSpaceException) {
                        resultCode = AppProceedInfo.Code.DISK_NO_SPACE;
                        msg = ClientContext.get().getString(StringRes.string.disk_no_space);
                        Logger.error(TAG, msg, e);
                    } else {
                        resultCode = AppProceedInfo.Code.FILE_OP_ERROR;
                        msg = "Unable to save installing package temp info";
                        Logger.error(TAG, msg, e);
                    }
                }
            }
            result.make(resultCode, msg);
            finish();
        }

        public final boolean hasFlag(int flag) {
            return (installFlags & flag) != 0;
        }

        public final void logStep(final String prefix) {
            Logger.debug(TAG, logger.prefix(prefix).mark());
        }

        /**
         * Only the two helper codes have their own state codes; every other code maps to
         * INSTALL_ERROR.
         */
        private static PackageG.StateCode toStateCode(final AppProceedInfo.Code code) {
            switch (code) {
                case HELPER_NO_INSTALL: {
                    return PackageG.StateCode.HELPER_NO_INSTALL;
                }
                case HELPER_NO_REL_START: {
                    return PackageG.StateCode.HELPER_NO_REL_START;
                }
                default: {
                    return PackageG.StateCode.INSTALL_ERROR;
                }
            }
        }
    }

    /**
     * Parcelable task that copies native libraries on the side chosen by the helper URI and
     * returns a negative code with a message on failure.
     */
    private static class ChkInstallCopyLibraries extends MirrorRunnable {
        private static final String RESULT_MESSAGE = "result_message";
        private String pkgName;
        private GFile libDir;
        private NativeLibraryHelperCompat.ABIHelper abiHelper;

        /**
         * Copies the session fields into the task and runs it through the session's helper URI; a
         * negative result fails the session with FILE_OP_ERROR and the returned message.
         */
        private static void exec(final InstallSession session) {
            ChkInstallCopyLibraries runnable = new ChkInstallCopyLibraries();
            runnable.pkgName = session.apkInfo.pkgName;
            runnable.libDir = session.libDir;
            runnable.abiHelper = session.abiHelper;
            // When files were copied to the mirror, the ABI helper is not sent; onMirrorRun
            // rebuilds it from the base APK in the app directory.
            if (session.filesToCopy.size() > 0) {
                runnable.abiHelper = null;
            }
            int result = runnable.start(session.helperUri);
            if (result < 0) {
                final Bundle args = runnable.getResultBundle();
                final String msg = args.getString(RESULT_MESSAGE);
                session.fail(AppProceedInfo.Code.FILE_OP_ERROR, msg);
                CrashReporter.get().report(
                        new RuntimeException(msg),
                        session.parsedPkg.packageName,
                        "supervisor",
                        "INSTALL_FAIL",
                        null
                );
            }
        }

        /**
         * Copies libraries into libDir, then fixes permissions of the parent directories and makes
         * the tree 0755 recursively. A negative copy result or a permission error sets the result
         * code and message.
         */
        @Override
        protected void onMirrorRun() {
            if (abiHelper == null) {
                GFile apkPath = UserDirs.baseApk(pkgName);
                ApkInfo apkInfo = ApkInfo.getApkInfo(apkPath.getAbsolutePath());
                abiHelper = NativeLibraryHelperCompat.createAbiHelper(apkInfo);
            }
            int result = abiHelper.copyNativeLibrary(libDir);
            if (result < 0) {
                this.setResultCode(result);
                getResultBundle().putString(RESULT_MESSAGE, "copy native library failed: " + abiHelper.getError());
            } else {
                try {
                    FileUtils2.chmodParents(libDir.getParent());
                    FileUtils2.chmodTree(libDir.getAbsolutePath(), 0755, true);
                } catch (IOException e) {
                    this.setResultCode(-1);
                    getResultBundle().putString(RESULT_MESSAGE, "copy libraries failed: " + e.getMessage());
                }
            }
        }

        private ChkInstallCopyLibraries() {
        }

        /**
         * Needed for the task to cross processes; fields are read back through the private Parcel
         * constructor.
         */
        public static final Parcelable.Creator<ChkInstallCopyLibraries> CREATOR =
                new Parcelable.Creator<ChkInstallCopyLibraries>() {
                    @Override
                    public ChkInstallCopyLibraries createFromParcel(Parcel source) {
                        return new ChkInstallCopyLibraries(source);
                    }

                    @Override
                    public ChkInstallCopyLibraries[] newArray(int size) {
                        return new ChkInstallCopyLibraries[size];
                    }
                };

        /**
         * Reads pkgName, libDir and abiHelper in the same order writeToParcel writes them, after
         * the superclass part; changing either order breaks the other.
         */
        private ChkInstallCopyLibraries(Parcel parcel) {
            super(parcel);
            pkgName = parcel.readString();
            libDir = FileUtils2.readGFile(parcel);
            abiHelper = parcel.readParcelable(NativeLibraryHelperCompat.ABIHelper.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(pkgName);
            FileUtils2.writeGFile(dest, libDir);
            dest.writeParcelable(abiHelper, flags);
        }
    }

}
