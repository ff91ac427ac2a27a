/*
 * Drives guest processes and activities end to end against the fake stub processes of
 * GuestAppFixture. Each test installs a fresh guest package and starts its process, either through
 * the supervisor or by resolving a launcher intent. It then checks the slot bookkeeping in
 * RunningData and the activity manager's records for tokens, tasks and results. The fake clients'
 * call log, captured intents and death recipients show what the server asked the process to do.
 * Before a call the server attributes to the calling process, the Binder calling pid is set, and
 * it is reset afterwards.
 */
package com.seltatra.gaia.server.am;

import static com.seltatra.gaia.server.am.GuestAppFixture.calls;
import static com.seltatra.gaia.server.am.GuestAppFixture.deaths;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.client.GProcessClient;
import com.seltatra.gaia.remote.GaiaTaskInfo;
import com.seltatra.gaia.remote.RemoteIntent;
import com.seltatra.gaia.server.AppManagerAidl;
import com.seltatra.gaia.server.GProcessSupervisorProvider;
import com.seltatra.gaia.server.ipc.ActivityManagerStub;
import com.seltatra.gaia.server.ipc.IGuestActivityManager;
import com.seltatra.gaia.helper.compat.ActivityManagerCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class GuestProcessJobsTest {
    private AppManagerAidl app;
    private IGuestActivityManager am;

    @Before
    public void start() {
        // Registers the supervisor and the fake stub providers and clears the call log before each
        // test.
        app = GuestAppFixture.setUp();
        am = ActivityManagerStub.asInterface(GProcessClient.getInstance().getService("activity"));
    }

    /** An installed guest app with one launcher activity and a singleTop one. */
    private String install() throws Exception {
        // A unique name on each call, so each test gets a package that was not installed before.
        String pkg = "test.proc.a" + System.nanoTime();
        // Main is the only launcher entry, so a MAIN/LAUNCHER intent for the package resolves to
        // it; Top is singleTop, for the new-intent case.
        GuestAppFixture.install(app, pkg, "<activity android:name=\".Main\"><intent-filter>"
                + "<action android:name=\"android.intent.action.MAIN\"/><category android:name=\"android.intent.category.LAUNCHER\"/>"
                + "</intent-filter></activity><activity android:name=\".Top\" android:launchMode=\"singleTop\"/>");
        return pkg;
    }

    /** A guest process takes a stub slot, is reused, and killing it frees the slot. */
    @Test
    public void startReuseKillGuestProcess() throws Exception {
        String pkg = install();
        RunningData data = RunningData.getInstance();
        // The free slot count before the start; the start should take exactly one slot.
        int free = data.getFreeStubCount(false);
        ProcessRecordG record = GProcessSupervisorProvider.startProcessLocked(pkg, pkg, 0);
        assertNotNull(record);
        assertTrue(record.isGuest());
        assertEquals(free - 1, data.getFreeStubCount(false));
        assertEquals(pkg, data.getProcessInfo(record.vpid).packageName);
        // The fake client reports 900000 plus the slot as its pid.
        assertEquals(900000 + record.vpid, record.getPid());
        // Attach reached the client with its vpid, and the service binder's onProcessAttached ran.
        assertTrue(calls.contains("attach " + record.vpid));
        assertTrue(calls.contains("attached"));
        // A second start of the same process returns the same record and takes no slot.
        assertSame(record, GProcessSupervisorProvider.startProcessLocked(pkg, pkg, 0));
        assertEquals(free - 1, data.getFreeStubCount(false));

        // Killing by the fake pid ends the record and frees its slot.
        GProcessSupervisorProvider.killProcessByPid(record.getPid());
        assertFalse(record.isAlive());
        assertNull(data.getProcessInfo(record.vpid));
        assertEquals(free, data.getFreeStubCount(false));
        // A package that is not installed gets no process.
        assertNull(GProcessSupervisorProvider.startProcessLocked("no.such.app", "no.such.app", 0));
    }

    /** Launching the guest's main activity through "activity" gives 0 and a stub intent with the record's uuid,
     *  parked until the guest app binds (the platform start under Robolectric is a null proxy). */
    @Test
    public void launchGuestMainActivity() throws Exception {
        String pkg = install();
        // launch resolves the launcher intent; this starts the process and parks the main activity
        // as pendingActivity until the app binds.
        ProcessRecordG process = launch(pkg);
        ActivityRecordG record = process.pendingActivity;
        assertSame(process, record.process);
        // The stub activity class is chosen by the process's slot.
        assertEquals(TagUtils.getStubActivityClass(process.vpid), record.stubIntent.getComponent().getClassName());
        assertEquals(record.uuid, new RemoteIntent(record.stubIntent).uuid);
        assertSame(record, RunningData.getInstance().findActivityByUuid(record.uuid));

        // onGuestAppBound finds the process from the calling pid, so the pid is set to the fake
        // one for this call and reset afterwards so later calls are not attributed to it.
        ShadowBinder.setCallingPid(process.getPid());
        am.onGuestAppBound();
        ShadowBinder.reset();
        assertTrue(process.isReady());
        // Binding uses up the parked activity and resumes the process.
        assertNull(process.pendingActivity);
        assertTrue(process.isResumed());
    }

    private ProcessRecordG launch(String pkg) throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        // 0 is the success result from resolving the launcher intent.
        assertEquals(0, am.resolveActivityIntent(launch, 0));
        // The started process is found among the guest processes by package name; the method
        // returns null if none was started.
        for (ProcessRecordG p : RunningData.getInstance().getProcessList(true)) {
            if (p.packageName.equals(pkg)) return p;
        }
        return null;
    }

    /** The created and resumed stub binds to its token and task; a start for result routes the
     *  result record; a second start of a singleTop activity on top delivers a new intent, not a new record; the task's
     *  info, parcelled across the binder, names its id, bottom and top activities and count, and after the top one is
     *  destroyed, the one left. */
    @Test
    public void activityRoundTrip() throws Exception {
        String pkg = install();
        ProcessRecordG process = launch(pkg);
        ActivityRecordG main = process.pendingActivity;
        ShadowBinder.setCallingPid(process.getPid());
        am.onGuestAppBound();
        ShadowBinder.reset();
        IBinder mainToken = new Binder();
        // A task id tied to the slot with a varying tail: slot 3 and a nanoTime ending in 42 give
        // 1342.
        int taskId = 1000 + process.vpid * 100 + (int) (System.nanoTime() % 100);
        // Links the new token to the parked record and the task; the query methods below look
        // records up by this token.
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
        // An unknown token gives -1 for the task and null for everything else.
        assertEquals(-1, am.getActivityTaskId(unknown));
        assertNull(am.getActivityPackageName(unknown));
        assertNull(am.getActivityComponent(unknown));
        assertNull(am.getActivityProcessName(unknown));
        assertNull(am.getCallingActivity(unknown));

        Intent top = new Intent().setClassName(pkg, pkg + ".Top");
        // Starts Top for a result from Main with request code 7; the fake client captures the stub
        // intent it was asked to start.
        assertEquals(0, am.startActivityWithResult(top, mainToken, "who", 7, null, 0));
        // The captured stub intent's uuid leads to the new child record.
        ActivityRecordG child = RunningData.getInstance().findActivityByUuid(new RemoteIntent(GuestAppFixture.started).uuid);
        assertSame(main, child.resultRecord);
        assertEquals(7, child.requestCode);
        IBinder topToken = new Binder();
        am.recordActivityIntent(child.uuid, topToken, taskId, child.intent);
        am.activityResumed(topToken);
        // Top's calling activity is Main, taken from the result record.
        assertEquals(main.component, am.getCallingActivity(topToken));

        // Cleared so the next check can see that no start reached the client.
        GuestAppFixture.started = null;
        // Top is already on top and is singleTop, so the start becomes performNewIntent on the
        // client and no stub intent is sent.
        assertEquals(0, am.startActivityWithResult(top, topToken, null, -1, null, 0));
        assertNull(GuestAppFixture.started);
        assertTrue(calls.contains("newIntent"));

        IBinder local = GProcessClient.getInstance().getService("activity");
        // Wrapping the local binder in a plain Binder that only forwards transact makes
        // asInterface return a proxy, so the task info is written to and read from a Parcel.
        GaiaTaskInfo info = ActivityManagerStub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
                return local.transact(code, data, reply, flags);
            }
        }).getTaskInfo(taskId);
        assertEquals(taskId, info.taskId);
        assertEquals(main.component, info.baseActivity);
        assertEquals(child.component, info.topActivity);
        // Two activities: Main at the bottom and Top on top.
        assertEquals(2, info.numActivities);

        // Top finishes, Main resumes, then Top is destroyed; after that the task holds only Main.
        am.activityFinishing(topToken);
        am.activityResumed(mainToken);
        am.activityDestroyed(topToken);
        info = am.getTaskInfo(taskId);
        assertEquals(main.component, info.topActivity);
        assertEquals(1, info.numActivities);
    }

    /** A batch started from a guest activity goes to its process's client with the guest intent as a stub
     *  intent, the system-app intent kept and the unresolved one dropped; a service intent reaches the process. */
    @Test
    public void startActivitiesAndSendServiceIntent() throws Exception {
        String pkg = install();
        ProcessRecordG process = launch(pkg);
        ActivityRecordG main = process.pendingActivity;
        IBinder mainToken = new Binder();
        // The main record gets a token in task 1 so the batch has a guest caller; the app bind
        // step is not run here.
        am.recordActivityIntent(main.uuid, mainToken, 1, main.intent);
        Intent system = new Intent("test.system.action");
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = ri.activityInfo.name = "android";
        ri.activityInfo.applicationInfo = new ApplicationInfo();
        ri.activityInfo.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        // The host package manager resolves this action to a system app, so the batch keeps the
        // intent as it is.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(system, ri);
        Intent[] batch = {new Intent().setClassName(pkg, pkg + ".Top"), system, new Intent("no.such.action")};
        // types is an array of three nulls, one for each intent.
        assertEquals(0, am.startActivities(batch, new String[3], mainToken, null, 0));
        // The fake client's startActivities captured the rewritten batch.
        Intent[] sent = GuestAppFixture.startedBatch;
        ActivityRecordG top = RunningData.getInstance().findActivityByUuid(new RemoteIntent(sent[0]).uuid);
        assertEquals(pkg + ".Top", top.component.getClassName());
        // The system-app intent is passed on as the same object, and the unresolved one leaves a
        // null in its place, so positions match the input.
        assertSame(system, sent[1]);
        assertNull(sent[2]);

        // A service intent sent to the process's client binder reaches the fake client's
        // deliverIntent.
        am.sendServiceIntent(process.getClientBinder(), new Intent("test.deliver"));
        assertTrue(calls.contains("deliver test.deliver"));
    }

    /** An unresolved intent gives START_INTENT_NOT_RESOLVED on the launch, forwarding and guest start paths. */
    @Test
    public void unresolvedIntentOnEachStartPath() throws Exception {
        String pkg = install();
        // The package is installed, but no activity in it handles this action.
        Intent none = new Intent("no.such.action").setPackage(pkg);
        assertEquals(ActivityManagerCompat.START_INTENT_NOT_RESOLVED, am.resolveActivityIntent(none, 0));
        assertEquals(ActivityManagerCompat.START_INTENT_NOT_RESOLVED, am.startActivity(none, null, null, null, 0));
        assertEquals(ActivityManagerCompat.START_INTENT_NOT_RESOLVED,
                am.startActivityWithResult(none, null, null, -1, null, 0));
    }

    /** The death of a guest process's binder frees its slot and drops it from the activity manager's list. */
    @Test
    public void guestProcessDeath() throws Exception {
        String pkg = install();
        RunningData data = RunningData.getInstance();
        int free = data.getFreeStubCount(false);
        ProcessRecordG record = GProcessSupervisorProvider.startProcessLocked(pkg, pkg, 0);
        // Calls the death recipient that the supervisor linked to the fake client, as if the
        // process had died.
        deaths.get(record.vpid).binderDied();
        assertNull(data.getProcessInfo(record.vpid));
        assertEquals(free, data.getFreeStubCount(false));
        // The dead record is also gone from the guest process list.
        assertFalse(data.getProcessList(true).contains(record));
    }
}
