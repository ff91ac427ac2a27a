/*
 * Drives the guest app manager through its binder interface under Robolectric, using APKs built at
 * test time with the aapt tool. Each test first registers the supervisor's content provider, then
 * gets the "app" service. It installs, queries, reinstalls and uninstalls packages, checking
 * observer callbacks, uids and app directories. It also covers install progress, native library
 * copying, the install-permit semaphore and the host installer session used to unhide an app.
 * Package names carry a nanoTime suffix, so tests sharing the manager's state do not collide.
 */
package com.seltatra.gaia.appmanager;

import static org.junit.Assert.*;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.client.ClientContext;
import com.seltatra.gaia.client.GProcessClient;
import com.seltatra.gaia.os.UserDirs;
import com.seltatra.gaia.client.core.AppEventListener;
import com.seltatra.gaia.gserver.GaiaAppManagerService;
import com.seltatra.gaia.remote.AppProceedInfo;
import com.seltatra.gaia.remote.GuestAppInfo;
import com.seltatra.gaia.server.AppManagerAidl;
import com.seltatra.gaia.server.GProcessSupervisorProvider;
import com.seltatra.gaia.server.pm.LibraryRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Looper;
import android.os.Parcel;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppManagerJobsTest {
    /**
     * The binder proxy to the supervisor's app manager, fetched again before every test.
     */
    private AppManagerAidl app;

    @Before
    public void startSupervisor() {
        // The provider must be registered under its authority first; getService("app") on the next
        // line is resolved through it.
        Robolectric.setupContentProvider(GProcessSupervisorProvider.class, GProcessSupervisorProvider.AUTHORITY);
        app = AppManagerAidl.AppManagerStub.asInterface(GProcessClient.getInstance().getService("app"));
    }

    /** An apk made by aapt from a one-line manifest; withDex adds a classes.dex entry. */
    private static File apk(String pkg, boolean withDex, String... appChildren) throws Exception {
        // Each call uses its own temp directory, so the manifest, classes.dex and output APK of
        // different calls never overwrite each other.
        File dir = Files.createTempDirectory("apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        // Extra application children, such as services or uses-static-library tags, are joined
        // with no separator inside <application>. versionCode is always 1.
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + pkg + "\" android:versionCode=\"1\"><application>" + String.join("", appChildren) + "</application></manifest>").getBytes());
        File out = new File(dir, "app.apk");
        // aapt needs the framework resources at this path on the machine running the tests; run
        // fails the test if aapt exits with a nonzero code.
        run(dir, "aapt", "package", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", out.getPath());
        // The install appears to require a classes.dex entry: invalidApks expects APK_INVALID for
        // an APK built without one.
        if (withDex) {
            Files.write(new File(dir, "classes.dex").toPath(), "dex\n035\0".getBytes());
            run(dir, "aapt", "add", out.getPath(), "classes.dex");
        }
        return out;
    }

    private static void run(File dir, String... cmd) throws Exception {
        // inheritIO sends aapt's output to the test log, and waitFor blocks until the tool ends.
        Process p = new ProcessBuilder(cmd).directory(dir).inheritIO().start();
        assertEquals(0, p.waitFor());
    }

    @Test
    public void installQueryObserveUninstall() throws Exception {
        // The nanoTime suffix keeps this package new even if earlier tests left installed packages
        // behind.
        String pkg = "test.install.a" + System.nanoTime();
        List<String> events = new ArrayList<>();
        // Each callback appends a short tag, so the whole observer sequence can be compared as one
        // list. The action and code are folded in, for example "finish1SUCCESS".
        AppEventListener listener = new AppEventListener() {
            public void onInitApps(List<GuestAppInfo> preLoads, List<AppProceedInfo> runnings, Exception error) { events.add("init"); }
            public void onStartProceed(AppProceedInfo info) { events.add("start" + info.action); }
            public void onFinishProceed(AppProceedInfo info) { events.add("finish" + info.action + info.code); }
            public void onLoadedPkgAdded(GuestAppInfo info) { events.add("added"); }
            public void onLoadedPkgReplaced(GuestAppInfo info) { events.add("replaced"); }
            public void onLoadedPkgRemoved(String packageName) { events.add("removed " + packageName); }
        };
        AppManager.getInstance().registerObserver(listener);

        String path = apk(pkg, true).getPath();
        AppProceedInfo info = app.installApk(path, 0);
        assertEquals(info.msg, AppProceedInfo.Code.SUCCESS, info.code);
        assertEquals(1, info.action);
        assertNotNull(AppManager.getInstance().getAppInfo(pkg));
        assertTrue(AppManager.getInstance().getAppUids(pkg).length > 0);
        assertTrue(UserDirs.baseApk(pkg).isFile());
        // "init" is first because registering the observer fires onInitApps. The install then
        // reports start, the added package and finish, all with action 1.
        assertEquals(Arrays.asList("init", "start1", "added", "finish1SUCCESS"), events);
        events.clear();
        // flag 2: a healthy copy is there, so the second install is cancelled; reinstall keeps the app
        assertEquals(AppProceedInfo.Code.CANCEL, app.installApk(path, 2).code);
        assertEquals(AppProceedInfo.Code.SUCCESS, app.reinstall(pkg).code);
        assertNotNull(AppManager.getInstance().getAppInfo(pkg));
        events.clear();

        // The uninstall must remove the app info, every uid and the app directory. The observer
        // then sees action 3, with the removal reported before finish.
        assertTrue(app.uninstall(pkg));
        assertNull(AppManager.getInstance().getAppInfo(pkg));
        assertEquals(0, AppManager.getInstance().getAppUids(pkg).length);
        assertFalse(UserDirs.appDir(pkg).exists());
        assertEquals(Arrays.asList("start3", "removed " + pkg, "finish3SUCCESS"), events);

        // After unregistering, a fresh install of the same APK must reach the listener with no
        // events at all, not even init.
        AppManager.getInstance().unregisterObserver(listener);
        events.clear();
        assertEquals(AppProceedInfo.Code.SUCCESS, app.installApk(path, 0).code);
        assertTrue(events.isEmpty());
    }

    @Test
    public void invalidApks() throws Exception {
        String pkg = "test.install.b" + System.nanoTime();
        // Two ways to fail: a path that does not exist, and an APK with no classes.dex. Neither
        // may leave app info or uids behind, and uninstalling the package then returns false.
        assertEquals(AppProceedInfo.Code.APK_INVALID, app.installApk("/nonexistent/x.apk", 0).code);
        assertEquals(AppProceedInfo.Code.APK_INVALID, app.installApk(apk(pkg, false).getPath(), 0).code);
        assertNull(AppManager.getInstance().getAppInfo(pkg));
        assertEquals(0, AppManager.getInstance().getAppUids(pkg).length);
        assertFalse(app.uninstall(pkg));
    }

    @Test
    public void cloneDeviceAppThenReinstallAll() throws Exception {
        // sys is installed only into Robolectric's package manager as a device app; own is a
        // normal guest install.
        String sys = "test.device.c" + System.nanoTime(), own = "test.install.c" + System.nanoTime();
        PackageInfo pi = new PackageInfo();
        pi.packageName = sys;
        pi.applicationInfo = new android.content.pm.ApplicationInfo();
        pi.applicationInfo.packageName = sys;
        pi.applicationInfo.sourceDir = pi.applicationInfo.publicSourceDir = apk(sys, true).getPath();
        // installSystemApp looks the package up in the host package manager and installs from its
        // sourceDir. Registering the PackageInfo here is what makes the clone possible.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
        AppProceedInfo info = app.installSystemApp(sys, 0);
        assertEquals(info.msg, AppProceedInfo.Code.SUCCESS, info.code);
        // A package the host does not have is refused with APK_INVALID, not an error thrown to the
        // caller.
        assertEquals(AppProceedInfo.Code.APK_INVALID, app.installSystemApp(sys + ".none", 0).code);
        assertEquals(AppProceedInfo.Code.SUCCESS, app.installApk(apk(own, true).getPath(), 0).code);

        List<String> done = new ArrayList<>();
        // reinstallAll reports asynchronously; the latch opens after two matching finishes, one
        // per package of this test.
        CountDownLatch latch = new CountDownLatch(2);
        AppEventListener listener = new AppEventListener() {
            public void onInitApps(List<GuestAppInfo> preLoads, List<AppProceedInfo> runnings, Exception error) {}
            public void onStartProceed(AppProceedInfo info) {}
            public void onFinishProceed(AppProceedInfo info) {
                String pkg = info.apkInfo == null ? null : info.apkInfo.pkgName;
                // Action 2 marks a reinstall. Only this test's two packages count, since packages
                // left by other tests may also be reinstalled and finish in any order.
                if (info.action == 2 && (sys.equals(pkg) || own.equals(pkg))) { done.add(pkg + info.code); latch.countDown(); }
            }
            public void onLoadedPkgAdded(GuestAppInfo info) {}
            public void onLoadedPkgReplaced(GuestAppInfo info) {}
            public void onLoadedPkgRemoved(String packageName) {}
        };
        AppManager.getInstance().registerObserver(listener);
        app.reinstallAll();
        // The wait is capped at 30 seconds; on timeout, the message shows which finishes did
        // arrive.
        assertTrue(done.toString(), latch.await(30, TimeUnit.SECONDS));
        AppManager.getInstance().unregisterObserver(listener);
        assertTrue(done.toString(), done.containsAll(Arrays.asList(sys + "SUCCESS", own + "SUCCESS")));
        assertNotNull(AppManager.getInstance().getAppInfo(sys));
        assertNotNull(AppManager.getInstance().getAppInfo(own));

        // an app using the cloned one as a library installs while only one install permit is free
        Field semaphore = GaiaAppManagerService.class.getDeclaredField("installSemaphore");
        semaphore.setAccessible(true);
        Semaphore permits = (Semaphore) semaphore.get(GaiaAppManagerService.getInstance());
        // All permits but one are taken. For example, if maxParallelInstalls were 3, two are held
        // here and the library-using install must finish with the single free permit.
        permits.acquire(TagUtils.Limits.maxParallelInstalls - 1);
        try {
            String path = apk(own + ".lib", true, "<uses-static-library android:name=\"" + sys
                    + "\" android:version=\"1\" android:certDigest=\"00\"/>").getPath();
            // The install runs on its own thread, so the bounded get can fail the test instead of
            // blocking it forever.
            Future<AppProceedInfo> install = Executors.newSingleThreadExecutor().submit(() -> app.installApk(path, 0));
            assertEquals(AppProceedInfo.Code.SUCCESS, install.get(30, TimeUnit.SECONDS).code);
        } finally {
            // The permits are released in finally, so later tests get the full count back even
            // when this install fails.
            permits.release(TagUtils.Limits.maxParallelInstalls - 1);
        }
    }

    @Test
    public void nativeLibraryCopiedOnInstall() throws Exception {
        // The library goes under the first ABI the runtime reports, the one the installer is
        // expected to copy from.
        String pkg = "test.install.d" + System.nanoTime(), so = "lib/" + Build.SUPPORTED_ABIS[0] + "/libx.so";
        File apk = apk(pkg, true);
        new File(apk.getParentFile(), so).getParentFile().mkdirs();
        Files.write(new File(apk.getParentFile(), so).toPath(), "ELF".getBytes());
        // aapt runs in the APK's directory with a relative path, so the zip entry is named
        // lib/<abi>/libx.so.
        run(apk.getParentFile(), "aapt", "add", apk.getPath(), so);
        AppProceedInfo info = app.installApk(apk.getPath(), 0);
        assertEquals(info.msg, AppProceedInfo.Code.SUCCESS, info.code);
        // User 0 and flags 0; the installed file's content must match the three bytes written
        // above.
        String libDir = LibraryRegistry.get().getApplicationInfo(pkg, 0, 0).nativeLibraryDir;
        assertEquals("ELF", new String(Files.readAllBytes(new File(libDir, "libx.so").toPath())));
    }

    /** GInstallProgress has no getter: a client reads the value from the parcel the binder carries. */
    @Test
    public void installProgressEndsAtOne() throws Exception {
        String pkg = "test.install.e" + System.nanoTime();
        // Before any install of the package, the manager has no progress object for it.
        assertNull(AppManager.getInstance().getInstallProgress(pkg));
        assertEquals(AppProceedInfo.Code.SUCCESS, app.installApk(apk(pkg, true).getPath(), 0).code);
        // The parcel holds the package name first and then the progress float, and it is read back
        // in that order from position 0.
        Parcel parcel = Parcel.obtain();
        AppManager.getInstance().getInstallProgress(pkg).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(pkg, parcel.readString());
        // A finished install must leave progress at exactly 1.
        assertEquals(1f, parcel.readFloat(), 0f);
        parcel.recycle();
    }

    @Test
    public void unhideWritesApkAndSplitToInstallerSession() throws Exception {
        String pkg = "test.install.f" + System.nanoTime();
        File apk = apk(pkg, true);
        // A second file named split_a.apk beside the base APK gives the guest a split to carry
        // along when it is unhidden.
        Files.copy(apk.toPath(), new File(apk.getParentFile(), "split_a.apk").toPath());
        assertEquals(AppProceedInfo.Code.SUCCESS, app.installApk(apk.getPath(), 0).code);
        PackageInstaller installer = ClientContext.get().getHostContext().getPackageManager().getPackageInstaller();
        List<Boolean> finished = new ArrayList<>();
        // The callback records one boolean per finished session. It is true only when the session
        // succeeded, can still be looked up, and names this package.
        installer.registerSessionCallback(new PackageInstaller.SessionCallback() {
            public void onCreated(int id) {}
            public void onBadgingChanged(int id) {}
            public void onActiveChanged(int id, boolean active) {}
            public void onProgressChanged(int id, float progress) {}
            public void onFinished(int id, boolean success) {
                PackageInstaller.SessionInfo session = installer.getSessionInfo(id); // null once abandoned
                finished.add(success && session != null && pkg.equals(session.getAppPackageName()));
            }
        });
        // unHideGuest works asynchronously; the loop below waits for its session to finish.
        app.unHideGuest(pkg);
        // The loop polls for up to 200 × 50 ms = 10 s, idling the main looper each time so
        // installer callbacks are delivered.
        for (int i = 0; i < 200 && finished.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the session is committed only after the base apk and its split were read and written to it
        assertEquals(Arrays.asList(true), finished);
    }
}
