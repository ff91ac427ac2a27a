/*
 * Builds the shared environment for the server tests. The real supervisor provider is registered,
 * and one fake stub provider stands behind every stub authority, handing out a FakeClient for the
 * slot it is asked to start. Each FakeClient answers the supervisor's process and component calls
 * by appending short strings to calls, keeping the last started intents and death recipients in
 * static fields, and publishing binders from binders when a bind is scheduled. install and
 * installApplication write a manifest and resource files to a temporary directory, build an apk
 * with the aapt tool and install it through the "app" service. This static state lives across
 * tests, and setUp clears only calls.
 */
package com.seltatra.gaia.server.am;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.client.GProcessClient;
import com.seltatra.gaia.client.IGuestClient;
import com.seltatra.gaia.remote.AppProceedInfo;
import com.seltatra.gaia.remote.GuestProcessInfo;
import com.seltatra.gaia.remote.PendingResultData;
import com.seltatra.gaia.server.AppManagerAidl;
import com.seltatra.gaia.server.GProcessSupervisorProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Shared test setup: fake stub processes whose clients record what they are told, and aapt-built guest apps. */
public final class GuestAppFixture {
    /** What the fake process clients were told. */
    public static final List<String> calls = new ArrayList<>();
    /** The binder every fake client hands out for a provider. */
    static final IBinder PROVIDER = new Binder();
    /** The death recipient linked to each slot's fake client. */
    static final Map<Integer, IBinder.DeathRecipient> deaths = new HashMap<>();
    /** The intent last handed to a fake client's startActivity. */
    static Intent started;
    /** The intents last handed to a fake client's startActivities. */
    static Intent[] startedBatch;
    /** What a guest service's onBind gives, by component: a fake client publishes it when asked to bind. */
    public static final Map<ComponentName, IBinder> binders = new HashMap<>();

    /** Stands in for a stub process: answers "_GAIA|_init_process_" with a fake client for the slot. */
    public static class FakeStubProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * The slot number is read from the extras under the vpid key, so the returned client
         * reports that slot in its pid and tag; this method needs extras to be present.
         */
        public Bundle call(String method, String arg, Bundle extras) {
            // Any other method gets null, so only the init call yields a client.
            if (!"_GAIA|_init_process_".equals(method)) return null;
            Bundle b = new Bundle();
            b.putBinder("GaiaKey@_process_client_", new FakeClient(extras.getInt("GaiaKey@_vpid_")).asBinder());
            return b;
        }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Fake guest process client for one slot; most callbacks only log to calls, so tests check
     * what the server asked by matching those strings.
     */
    static class FakeClient extends IGuestClient.Stub {
        final int vpid;
        FakeClient(int vpid) { this.vpid = vpid; }
        /**
         * Keeps the supervisor's death recipient so a test can call binderDied on it to simulate
         * the process dying; a later link for the same slot replaces it.
         */
        public void linkToDeath(IBinder.DeathRecipient r, int flags) { deaths.put(vpid, r); }
        public void attachProcess(IBinder binder, GuestProcessInfo info) { calls.add("attach " + info.vpid); }
        public String getProcessName() { return getProcessTag(); }
        public IBinder getClientBinder() { return new Binder(); }
        public IBinder getServiceBinder() {
            // A new stub is made on each call; its onProcessAttached logs "attached", which tests
            // look for after a process starts.
            return new com.seltatra.gaia.client.ProcessClientStub.Stub() {
                public void onProcessAttached(GuestProcessInfo info) { calls.add("attached"); }
                public void bindGuestApp() { }
            }.asBinder();
        }
        /**
         * Fake pid: slot 3 reports 900003, which tests compare with the record's pid and use to
         * kill by pid.
         */
        public int getProcessId() { return 900000 + vpid; }
        /**
         * The tag is the host's primary process name plus ":p" and the slot; getProcessName
         * returns the same.
         */
        public String getProcessTag() { return TagUtils.getPrimaryProcName() + ":p" + vpid; }
        public void releaseProcess() { }
        public void dispatchEvent(String eventId, Bundle params) { }
        public void onServicesReady() { }
        public void deliverIntent(Intent intent) { calls.add("deliver " + intent.getAction()); }
        /**
         * Keeps the intent for the test and reports 0; each call overwrites the last one, so a
         * test that expects no start clears started first.
         */
        public int startActivity(Intent intent, IBinder resultTo, String resultWho, int requestCode, Bundle options) {
            started = intent;
            return 0;
        }
        public int startActivities(Intent[] in, String[] types, IBinder resultTo, Bundle options) { startedBatch = in; return 0; }
        public void finishActivity(IBinder token) { }
        public void performNewIntent(String creatorPkg, IBinder token, Intent intent) { calls.add("newIntent"); }
        public void scheduleCreateService(IBinder token, ServiceInfo info) { calls.add("create " + info.name); }
        public void scheduleServiceArgs(IBinder token, ServiceInfo info, int startId, int flags, Intent intent) {
            calls.add("args " + startId);
        }
        public void scheduleBindService(IBinder token, Intent intent, boolean rebind) {
            // Logs the rebind flag as "bind true" or "bind false".
            calls.add("bind " + rebind);
            // Only components placed in binders are published back to the activity manager, with
            // the same token and intent; others stay unpublished.
            if (binders.containsKey(intent.getComponent())) {
                GuestActivityManager.getInstance().publishService(token, intent, binders.get(intent.getComponent()));
            }
        }
        public void scheduleUnbindService(IBinder token, Intent intent) { calls.add("unbind"); }
        public void scheduleStopService(IBinder token) { calls.add("stop"); }
        /**
         * Every provider request gets the same shared binder, whatever the provider info.
         */
        public IBinder acquireProviderClient(ProviderInfo info) { return PROVIDER; }
        public void scheduleStaticReceiver(String processName, ComponentName component, Intent intent,
                                           PendingResultData pendingResult) {
            calls.add("receiver " + component.getClassName() + " " + intent.getAction());
        }
    }

    /** Registers the supervisor and a fake stub provider for every slot; returns the "app" service. */
    public static AppManagerAidl setUp() {
        Robolectric.setupContentProvider(GProcessSupervisorProvider.class, GProcessSupervisorProvider.AUTHORITY);
        FakeStubProvider stub = Robolectric.setupContentProvider(FakeStubProvider.class);
        // One provider instance is registered under the stub authority of each vpid from 0 to 63,
        // so any slot in that range that the supervisor picks reaches a FakeClient.
        for (int vpid = 0; vpid < 64; vpid++) {
            ShadowContentResolver.registerProviderInternal(TagUtils.getStubAuthority(vpid), stub);
        }
        // Only the call log is reset; started, startedBatch, deaths and binders keep values from
        // earlier tests.
        calls.clear();
        return AppManagerAidl.AppManagerStub.asInterface(GProcessClient.getInstance().getService("app"));
    }

    /** Installs a guest app whose application element holds the given components (names relative to pkg), over an
     *  installed one too (flag 4); resFiles are pairs of a path under res/ and its text. */
    public static void install(AppManagerAidl app, String pkg, String components, String... resFiles) throws Exception {
        installApplication(app, pkg, "", components, resFiles);
    }

    /** As install, with the application element's attributes too. */
    public static void installApplication(AppManagerAidl app, String pkg, String attributes, String components,
                                          String... resFiles) throws Exception {
        // Each install builds in its own temporary directory, so files from an earlier install do
        // not get into this apk.
        File dir = Files.createTempDirectory("apk").toFile();
        File res = new File(dir, "res");
        res.mkdir();
        // resFiles is read in pairs, path then content, so it must have an even length; parent
        // folders under res are created as needed.
        for (int i = 0; i < resFiles.length; i += 2) {
            File file = new File(res, resFiles[i]);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), resFiles[i + 1].getBytes());
        }
        File manifest = new File(dir, "AndroidManifest.xml");
        // attributes is pasted straight after "<application", so it must begin with a space: "
        // android:label=\"x\"" gives <application android:label="x">; components are also placed
        // verbatim inside the element.
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + pkg + "\" android:versionCode=\"1\"><application" + attributes + ">" + components
                + "</application></manifest>").getBytes());
        File out = new File(dir, "app.apk");
        // aapt compiles the manifest and resources against the framework resources at that path,
        // so the test machine needs both the aapt tool and that file.
        run(dir, "aapt", "package", "-M", manifest.getPath(), "-S", res.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", out.getPath());
        // classes.dex is written beside the build and then added to the apk with aapt add, so the
        // package holds a dex entry as well as resources.
        Files.write(new File(dir, "classes.dex").toPath(), "dex\n035\0".getBytes());
        run(dir, "aapt", "add", out.getPath(), "classes.dex");
        AppProceedInfo info = app.installApk(out.getPath(), 4);
        // If the code is not SUCCESS, the install's message becomes the failure text.
        assertEquals(info.msg, AppProceedInfo.Code.SUCCESS, info.code);
    }

    private static void run(File dir, String... cmd) throws Exception {
        // inheritIO sends the tool's output to the test log, and any non-zero exit code fails the
        // test.
        assertEquals(0, new ProcessBuilder(cmd).directory(dir).inheritIO().start().waitFor());
    }
}
