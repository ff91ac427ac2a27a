/*
 * Tests the package registry: reloading saved packages into a fresh registry, removing a package
 * along with its files, resolving intents per user, reading the settings file's header and
 * version, and keeping the first-launch mark across a restart. The install helper builds a real
 * apk with the aapt tool against a framework-res.apk at a fixed path, so these tests need both on
 * the machine. A restart is imitated either by making a new registry through its private
 * constructor or by clearing the singleton's loaded flag. The listener turns registry callbacks
 * into strings in events.
 */
package com.seltatra.gaia.server.pm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;

import com.seltatra.gaia.os.UserDirs;
import com.seltatra.gaia.redirect.IntentRedirector;
import com.seltatra.gaia.remote.ApkInfo;
import com.seltatra.gaia.server.AppManagerAidl;
import com.seltatra.gaia.server.GProcessSupervisorProvider;
import com.seltatra.gaia.server.am.GuestAppFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PackageRegistryTest {

    private final List<String> events = new ArrayList<>();
    private final PackageRegistry.PackageRegistryListener listener = new PackageRegistry.PackageRegistryListener() {
        public void onLivePackageAdded(PackageG p) { events.add("added " + p.packageName); }
        public void onLivePackageReplaced(PackageG p) { events.add("replaced " + p.packageName); }
        public void onLivePackageRemoved(String name) { events.add("removed " + name); }
    };

    /** Builds an apk with a launcher activity and a service with an action filter, installs it for user 0. */
    private static PackageG install(PackageRegistry registry, String pkgName) throws Exception {
        File appDir = new File(UserDirs.appDir(pkgName).getAbsolutePath());
        appDir.mkdirs();
        File manifest = new File(appDir, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + pkgName + "\" android:versionCode=\"3\" android:versionName=\"1.3\"><application>"
                + "<activity android:name=\".Main\"><intent-filter><action android:name=\"android.intent.action.MAIN\"/>"
                + "<category android:name=\"android.intent.category.LAUNCHER\"/></intent-filter></activity>"
                + "<service android:name=\".Sync\"><intent-filter><action android:name=\"" + pkgName + ".SYNC\"/>"
                + "</intent-filter></service></application></manifest>").getBytes());
        File apk = new File(appDir, "base.apk");
        Process p = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        // aapt must exit with 0, or no apk was written.
        assertEquals(0, p.waitFor());
        // The source manifest is deleted, so only the built apk remains in the app directory.
        manifest.delete();
        PackageG pkg = PackageParserG.parse(new ApkInfo(pkgName, apk.getPath(), (String[]) null));
        assertEquals(pkgName, pkg.packageName);
        assertTrue(pkg.isLaunchable());
        PackageSettingG ps = new PackageSettingG();
        ps.packageName = pkgName;
        ps.appPath = appDir.getPath();
        ps.apkPath = apk.getPath();
        // Masking with 0xfff keeps the appId within 0 to 4095.
        ps.appId = pkgName.hashCode() & 0xfff;
        ps.addUser(0);
        // The setting is attached before saving so it is stored with the package.
        pkg.mPackageSettingG = ps;
        registry.saveInstalled(pkg);
        return pkg;
    }

    private static PackageRegistry newRegistry() throws Exception {
        Constructor<PackageRegistry> c = PackageRegistry.class.getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    /**
     * Settings are compared as parcel bytes, so every written field must match, not just object
     * identity.
     */
    private static byte[] bytes(PackageSettingG ps) {
        Parcel p = Parcel.obtain();
        ps.writeToParcel(p, 0);
        byte[] b = p.marshall();
        p.recycle();
        return b;
    }

    @Test
    public void savedPackagesLoadBackInNewRegistryAndRemovedOneLosesItsFiles() throws Exception {
        PackageRegistry first = newRegistry();
        // Loading first makes the registry live, so the installs below go into an already loaded
        // registry.
        first.loadPackages(listener);
        PackageG a = install(first, "com.test.pkga");
        PackageG b = install(first, "com.test.pkgb");
        // Installing also created the package's data directory for user 0.
        assertTrue(new File(UserDirs.userDataDir(0, "com.test.pkga").getAbsolutePath()).isDirectory());
        events.clear();

        PackageRegistry second = newRegistry();
        // The second registry reads both packages from disk and reports each as added. Sorting
        // removes any dependence on load order.
        second.loadPackages(listener);
        Collections.sort(events);
        assertEquals(List.of("added com.test.pkga", "added com.test.pkgb"), events);
        // A setting read back from disk is byte-for-byte the same as the one saved.
        assertArrayEquals(bytes(a.mPackageSettingG), bytes(second.getPackage("com.test.pkga").mPackageSettingG));
        assertArrayEquals(bytes(b.mPackageSettingG), bytes(second.getPackage("com.test.pkgb").mPackageSettingG));
        // The parsed service survives the reload.
        assertEquals(1, second.getPackage("com.test.pkgb").services.size());

        events.clear();
        second.removePackage("com.test.pkga");
        assertEquals(List.of("removed com.test.pkga"), events);
        // Removing deletes the app directory and the user 0 data directory, and fires a single
        // removed event.
        assertFalse(new File(a.mPackageSettingG.appPath).exists());
        assertFalse(new File(UserDirs.userDataDir(0, "com.test.pkga").getAbsolutePath()).exists());
        // A registry made afterwards finds only the remaining package.
        assertEquals(1, newRegistry().getPackages().size());
    }

    @Test
    public void intentResolvesToGuestComponentOnlyForUserThatHasPackage() throws Exception {
        String name = "com.test.resolve";
        // The shared singleton is used because LibraryRegistry resolves from it.
        install(PackageRegistry.get(), name);
        LibraryRegistry lr = LibraryRegistry.get();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(name);
        Intent sync = new Intent(name + ".SYNC");
        assertEquals(name + ".Main", lr.resolveIntent(main, null, 0, 0).activityInfo.name);
        assertEquals(name + ".Sync", lr.resolveService(sync, null, 0, 0).serviceInfo.name);
        // User 7 does not have the package, so neither the activity nor the service resolves.
        assertNull(lr.resolveIntent(main, null, 0, 7));
        assertNull(lr.resolveService(sync, null, 0, 7));
    }

    /**
     * Writes a file in the serializer's layout: header characters, a version int, a count of 1,
     * then one parcelled setting.
     */
    private static PackageSettingSetSerializer writeFile(char[] header, int version, PackageSettingG ps) throws Exception {
        PackageSettingSetSerializer s = new PackageSettingSetSerializer();
        Parcel p = Parcel.obtain();
        p.writeCharArray(header);
        p.writeInt(version);
        p.writeInt(1);
        ps.writeToParcel(p, 0);
        s.getPersistenceFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(s.getPersistenceFile())) {
            out.write(p.marshall());
        }
        p.recycle();
        return s;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void wrongHeaderResetsAndOlderVersionIsReadInItsLayout() throws Exception {
        PackageSettingG ps = new PackageSettingG();
        ps.packageName = "com.test.old";
        ps.addUser(0);

        // With a valid header and an older version, 13, the setting is read in that version's
        // layout and getVersion reports 13.
        PackageSettingSetSerializer s = writeFile(new char[]{'v', 'p', 'k', 'g'}, 13, ps);
        Set<PackageSettingG> set = (Set<PackageSettingG>) s.load();
        assertEquals(13, s.getVersion());
        assertArrayEquals(bytes(ps), bytes(set.iterator().next()));

        // The app directory is created so the reset below can be seen to delete it.
        File app = new File(UserDirs.appDir("com.test.old").getAbsolutePath());
        app.mkdirs();
        // A bad first header character makes load return null and delete both the settings file
        // and the package's app directory.
        s = writeFile(new char[]{'x', 'p', 'k', 'g'}, 14, ps);
        assertNull(s.load());
        assertFalse(s.getPersistenceFile().exists());
        assertFalse(app.exists());
    }

    /**
     * Counts host broadcasts with the host-mapped PACKAGE_FIRST_LAUNCH action whose data names
     * this package.
     */
    private static long firstLaunches(String pkg) {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> IntentRedirector.toHostAction("android.intent.action.PACKAGE_FIRST_LAUNCH").equals(i.getAction())
                        && pkg.equals(i.getData().getSchemeSpecificPart())).count();
    }

    /** The first launch's mark is saved, so a registry read back from disk keeps it and no second
     *  PACKAGE_FIRST_LAUNCH goes out after a restart. */
    @Test
    public void firstLaunchMarkIsSavedAndNotSentAgainAfterRestart() throws Exception {
        String pkg = "com.test.launched";
        AppManagerAidl app = GuestAppFixture.setUp();
        // The empty manifest body is enough, since only starting the process matters here.
        GuestAppFixture.install(app, pkg, "");
        try {
            GProcessSupervisorProvider.startProcessLocked(pkg, pkg, 0);
            // The first process start sends a single first-launch broadcast.
            assertEquals(1, firstLaunches(pkg));
            // A registry read from disk already carries the launched mark for user 0, so the mark
            // was saved.
            assertTrue(newRegistry().getPackage(pkg).mPackageSettingG.isLaunched(0));

            // A restart: the registry reads the packages from disk again.
            Field loaded = PackageRegistry.class.getDeclaredField("loaded");
            loaded.setAccessible(true);
            loaded.set(PackageRegistry.get(), false);
            GProcessSupervisorProvider.startProcessLocked(pkg, pkg, 0);
            // The count is still 1, because the mark read back from disk suppresses a second
            // broadcast.
            assertEquals(1, firstLaunches(pkg));
        } finally {
            // Uninstalling in finally keeps the package from leaking into later tests even when an
            // assertion fails.
            app.uninstall(pkg);
        }
    }
}
