package com.seltatra.gaia.server.am;

import static org.junit.Assert.*;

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
import com.seltatra.gaia.remote.RemoteIntent;
import com.seltatra.gaia.server.AppManagerAidl;
import com.seltatra.gaia.server.GProcessSupervisorProvider;
import com.seltatra.gaia.server.ipc.ActivityManagerStub;
import com.seltatra.gaia.server.ipc.IGuestActivityManager;
import com.seltatra.gaia.helper.compat.ActivityManagerCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GuestProcessJobsTest {
    /** What the fake process clients were told. */
    static final List<String> calls = new ArrayList<>();
    static final java.util.Map<Integer, IBinder.DeathRecipient> deaths = new java.util.HashMap<>();
    static Intent started;

    /** Stands in for a stub process: answers "_GAIA|_init_process_" with a fake client for the slot. */
    public static class FakeStubProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        public Bundle call(String method, String arg, Bundle extras) {
            if (!"_GAIA|_init_process_".equals(method)) return null;
            int vpid = extras.getInt("GaiaKey@_vpid_");
            Bundle b = new Bundle();
            b.putBinder("GaiaKey@_process_client_", new FakeClient(vpid).asBinder());
            return b;
        }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    static class FakeClient extends IGuestClient.Stub {
        final int vpid;
        FakeClient(int vpid) { this.vpid = vpid; }
        public void linkToDeath(IBinder.DeathRecipient r, int flags) { deaths.put(vpid, r); }
        public void attachProcess(IBinder binder, GuestProcessInfo info) { calls.add("attach " + info.vpid); }
        public String getProcessName() { return getProcessTag(); }
        public IBinder getClientBinder() { return new Binder(); }
        public IBinder getServiceBinder() {
            return new com.seltatra.gaia.client.ProcessClientStub.Stub() {
                public void onProcessAttached(GuestProcessInfo info) { calls.add("attached"); }
            }.asBinder();
        }
        public int getProcessId() { return 900000 + vpid; }
        public String getProcessTag() { return TagUtils.getPrimaryProcName() + ":p" + vpid; }
        public void releaseProcess() { }
        public void dispatchEvent(String eventId, Bundle params) { }
        public void onServicesReady() { }
        public void deliverIntent(Intent intent) { }
        public int startActivity(Intent intent, IBinder resultTo, String resultWho, int requestCode, Bundle options) {
            started = intent;
            return 0;
        }
        public int startActivities(Intent[] in, String[] types, IBinder resultTo, Bundle options) { return 0; }
        public void finishActivity(IBinder token) { }
        public void performNewIntent(String creatorPkg, IBinder token, Intent intent) { calls.add("newIntent"); }
        public void scheduleCreateService(IBinder token, ServiceInfo info) { }
        public void scheduleServiceArgs(IBinder token, ServiceInfo info, int startId, int flags, Intent intent) { }
        public void scheduleBindService(IBinder token, Intent intent, boolean rebind) { }
        public void scheduleUnbindService(IBinder token, Intent intent) { }
        public void scheduleStopService(IBinder token) { }
        public IBinder acquireProviderClient(ProviderInfo info) { return null; }
        public void scheduleStaticReceiver(String processName, ComponentName component, Intent intent,
                                           com.seltatra.gaia.remote.PendingResultData pendingResult) { }
    }

    private AppManagerAidl app;
    private IGuestActivityManager am;

    @Before
    public void start() {
        Robolectric.setupContentProvider(GProcessSupervisorProvider.class, GProcessSupervisorProvider.PROVIDER_CLASS_NAME);
        FakeStubProvider stub = Robolectric.setupContentProvider(FakeStubProvider.class);
        for (int vpid = 0; vpid < 64; vpid++) {
            ShadowContentResolver.registerProviderInternal(TagUtils.getStubAuthority(vpid), stub);
        }
        am = ActivityManagerStub.asInterface(GProcessClient.getInstance().getService("activity"));
        app = AppManagerAidl.AppManagerStub.asInterface(GProcessClient.getInstance().getService("app"));
        calls.clear();
    }

    /** An installed guest app with one launcher activity, built by aapt. */
    private String install() throws Exception {
        String pkg = "test.proc.a" + System.nanoTime();
        File dir = Files.createTempDirectory("apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + pkg + "\" android:versionCode=\"1\"><application><activity android:name=\".Main\"><intent-filter>"
                + "<action android:name=\"android.intent.action.MAIN\"/><category android:name=\"android.intent.category.LAUNCHER\"/>"
                + "</intent-filter></activity><activity android:name=\".Top\" android:launchMode=\"singleTop\"/></application></manifest>").getBytes());
        File out = new File(dir, "app.apk");
        run(dir, "aapt", "package", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", out.getPath());
        Files.write(new File(dir, "classes.dex").toPath(), "dex\n035\0".getBytes());
        run(dir, "aapt", "add", out.getPath(), "classes.dex");
        AppProceedInfo info = app.installApk(out.getPath(), 0);
        assertEquals(info.msg, AppProceedInfo.Code.SUCCESS, info.code);
        return pkg;
    }

    private static void run(File dir, String... cmd) throws Exception {
        assertEquals(0, new ProcessBuilder(cmd).directory(dir).inheritIO().start().waitFor());
    }

    /** P5, P6, P9: a guest process takes a stub slot, is reused, and killing it frees the slot. */
    @Test
    public void startReuseKillGuestProcess() throws Exception {
        String pkg = install();
        RunningData data = RunningData.getInstance();
        int free = data.getFreeStubCount(false);
        ProcessRecordG record = GProcessSupervisorProvider.startProcessLocked(pkg, pkg, 0);
        assertNotNull(record);
        assertTrue(record.isGuest());
        assertEquals(free - 1, data.getFreeStubCount(false));
        assertEquals(pkg, data.getProcessInfo(record.vpid).packageName);
        assertEquals(900000 + record.vpid, record.getPid());
        assertTrue(calls.contains("attach " + record.vpid));
        assertTrue(calls.contains("attached"));
        assertSame(record, GProcessSupervisorProvider.startProcessLocked(pkg, pkg, 0));
        assertEquals(free - 1, data.getFreeStubCount(false));

        GProcessSupervisorProvider.killProcessByPid(record.getPid());
        assertFalse(record.isAlive());
        assertNull(data.getProcessInfo(record.vpid));
        assertEquals(free, data.getFreeStubCount(false));
        assertNull(GProcessSupervisorProvider.startProcessLocked("no.such.app", "no.such.app", 0));
    }

    /** J5: launching the guest's main activity through "activity" gives 0 and a stub intent with the record's uuid,
     *  parked until the guest app binds (the platform start under Robolectric is a null proxy). */
    @Test
    public void launchGuestMainActivity() throws Exception {
        String pkg = install();
        ProcessRecordG process = launch(pkg);
        ActivityRecordG record = process.pendingActivity;
        assertSame(process, record.process);
        assertEquals(TagUtils.getStubActivityClass(process.vpid), record.stubIntent.getComponent().getClassName());
        assertEquals(record.uuid, new RemoteIntent(record.stubIntent).uuid);
        assertSame(record, RunningData.getInstance().findActivityByUuid(record.uuid));

        ShadowBinder.setCallingPid(process.getPid());
        am.onGuestAppBound();
        ShadowBinder.reset();
        assertTrue(process.isReady());
        assertNull(process.pendingActivity);
        assertTrue(process.isResumed());
    }

    private ProcessRecordG launch(String pkg) throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        assertEquals(0, am.resolveActivityIntent(launch, 0));
        for (ProcessRecordG p : RunningData.getInstance().getProcessList(true)) {
            if (p.packageName.equals(pkg)) return p;
        }
        return null;
    }

    /** J10, J11, J6, P8: the created and resumed stub binds to its token and task; a start for result routes the
     *  result record; a second start of a singleTop activity on top delivers a new intent, not a new record. */
    @Test
    public void activityRoundTrip() throws Exception {
        String pkg = install();
        ProcessRecordG process = launch(pkg);
        ActivityRecordG main = process.pendingActivity;
        ShadowBinder.setCallingPid(process.getPid());
        am.onGuestAppBound();
        ShadowBinder.reset();
        IBinder mainToken = new Binder();
        int taskId = 1000 + process.vpid * 100 + (int) (System.nanoTime() % 100);
        am.recordActivityIntent(main.uuid, mainToken, taskId, main.intent);
        am.activityResumed(mainToken);
        assertTrue(process.isShown());
        assertTrue(am.hasActivityRecord(mainToken));
        assertEquals(taskId, am.getActivityTaskId(mainToken));
        assertEquals(pkg, am.getActivityPackageName(mainToken));
        assertEquals(new ComponentName(pkg, pkg + ".Main"), am.getActivityComponent(mainToken));
        assertEquals(process.processName, am.getActivityProcessName(mainToken));
        IBinder unknown = new Binder();
        assertFalse(am.hasActivityRecord(unknown));
        assertEquals(-1, am.getActivityTaskId(unknown));
        assertNull(am.getActivityPackageName(unknown));
        assertNull(am.getActivityComponent(unknown));
        assertNull(am.getActivityProcessName(unknown));
        assertNull(am.getCallingActivity(unknown));

        Intent top = new Intent().setClassName(pkg, pkg + ".Top");
        assertEquals(0, am.startActivityWithResult(top, mainToken, "who", 7, null, 0));
        ActivityRecordG child = RunningData.getInstance().findActivityByUuid(new RemoteIntent(started).uuid);
        assertSame(main, child.resultRecord);
        assertEquals(7, child.requestCode);
        IBinder topToken = new Binder();
        am.recordActivityIntent(child.uuid, topToken, taskId, child.intent);
        am.activityResumed(topToken);
        assertEquals(main.component, am.getCallingActivity(topToken));

        started = null;
        assertEquals(0, am.startActivityWithResult(top, topToken, null, -1, null, 0));
        assertNull(started);
        assertTrue(calls.contains("newIntent"));
    }

    /** An unresolved intent gives START_INTENT_NOT_RESOLVED on the launch, forwarding and guest start paths. */
    @Test
    public void unresolvedIntentOnEachStartPath() throws Exception {
        String pkg = install();
        Intent none = new Intent("no.such.action").setPackage(pkg);
        assertEquals(ActivityManagerCompat.START_INTENT_NOT_RESOLVED, am.resolveActivityIntent(none, 0));
        assertEquals(ActivityManagerCompat.START_INTENT_NOT_RESOLVED, am.startActivity(none, null, null, null, 0));
        assertEquals(ActivityManagerCompat.START_INTENT_NOT_RESOLVED,
                am.startActivityWithResult(none, null, null, -1, null, 0));
    }

    /** P7: the death of a guest process's binder frees its slot and drops it from the activity manager's list. */
    @Test
    public void guestProcessDeath() throws Exception {
        String pkg = install();
        RunningData data = RunningData.getInstance();
        int free = data.getFreeStubCount(false);
        ProcessRecordG record = GProcessSupervisorProvider.startProcessLocked(pkg, pkg, 0);
        deaths.get(record.vpid).binderDied();
        assertNull(data.getProcessInfo(record.vpid));
        assertEquals(free, data.getFreeStubCount(false));
        assertFalse(data.getProcessList(true).contains(record));
    }
}
