/*
 * Robolectric tests for the guest activity manager's service, provider and broadcast paths, each
 * driven through the same "activity" binder interface that guest code obtains from the process
 * client. Before every test a guest package is installed with a service .Svc and a receiver .Rcv
 * filtered on pkg.ACT. Results are read from the shared calls list, which the connection stubs
 * here and the code under test append to. Tests clear that list before each phase so an assertion
 * sees only that phase's entries. Broadcast checks idle the main looper first because delivery is
 * posted rather than run inline.
 */
package com.seltatra.gaia.server.am;

import static com.seltatra.gaia.server.am.GuestAppFixture.calls;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.os.Binder;
import android.os.IBinder;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.client.ClientContext;
import com.seltatra.gaia.client.GProcessClient;
import com.seltatra.gaia.client.stub.IGuestServiceConnection;
import com.seltatra.gaia.os.GaiaUserHandle;
import com.seltatra.gaia.remote.PendingResultData;
import com.seltatra.gaia.server.AppManagerAidl;
import com.seltatra.gaia.server.GProcessSupervisorProvider;
import com.seltatra.gaia.server.ServiceStubs;
import com.seltatra.gaia.server.ipc.ActivityManagerStub;
import com.seltatra.gaia.server.ipc.IGuestActivityManager;
import com.seltatra.gaia.server.notification.GuestNotificationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GuestServiceJobsTest {
    /**
     * Installer handle returned by the fixture; later installs in the same test use it to add or
     * replace packages.
     */
    private AppManagerAidl app;
    /**
     * Client-side view of the "activity" service; every call is made on it exactly as a guest
     * would.
     */
    private IGuestActivityManager am;
    private String pkg;

    /**
     * Runs before each test, so every test gets a freshly set up fixture and its own package.
     */
    @Before
    public void start() throws Exception {
        app = GuestAppFixture.setUp();
        am = ActivityManagerStub.asInterface(GProcessClient.getInstance().getService("activity"));
        // The nanoTime suffix makes each test's package name distinct, so an install never lands
        // on a package left over from an earlier test.
        pkg = "test.svc.a" + System.nanoTime();
        // The manifest fragment declares one service and one receiver whose action is built from
        // the package name, so pkg.ACT matches only this package's filter.
        GuestAppFixture.install(app, pkg, "<service android:name=\".Svc\"/><receiver android:name=\".Rcv\"><intent-filter><action android:name=\""
                + pkg + ".ACT\"/></intent-filter></receiver>");
    }

    /**
     * Each stub records "name shortClass hasBinder dead"; a live connection with a real binder to
     * .Svc from stub a is logged as "a .Svc true false".
     */
    private static IGuestServiceConnection connection(String name) {
        return new IGuestServiceConnection.Stub() {
            public void connected(ComponentName comp, IBinder service, boolean dead) {
                calls.add(name + " " + comp.getShortClassName() + " " + (service != null) + " " + dead);
            }
        };
    }

    /** Start creates the record and schedules create and args; a second bind reuses the binding; publishing
     *  reaches both connections; unbinding the last one unbinds the service (it stays started); stop stops it. */
    @Test
    public void guestServiceStartBindPublishUnbindStop() throws Exception {
        // The process is started first so the service record is attached to it, which the
        // assertSame on record.app checks below.
        ProcessRecordG caller = GProcessSupervisorProvider.startProcessLocked(pkg, pkg, 0);
        // Clearing here drops whatever starting the process logged, so the next check sees only
        // the service start.
        calls.clear();
        Intent intent = new Intent().setClassName(pkg, pkg + ".Svc");
        assertEquals(new ComponentName(pkg, pkg + ".Svc"), am.startGuestService(null, intent, 0));
        // A start schedules creation once, then one args delivery whose start id is 1.
        assertEquals(Arrays.asList("create " + pkg + ".Svc", "args 1"), calls);
        // The record is found through the resolved ServiceInfo, the same key the running-state
        // table is indexed by.
        ServiceRecord record = RunningData.getInstance().getServiceRecord(
                com.seltatra.gaia.server.pm.LibraryRegistry.get().resolveService(intent, null, 0, 0).serviceInfo);
        assertSame(caller, record.app);

        calls.clear();
        IGuestServiceConnection a = connection("a"), b = connection("b");
        // A bind that succeeds returns 1.
        assertEquals(1, am.bindGuestService(caller.getClientBinder(), null, intent, a, Context.BIND_AUTO_CREATE, 0));
        assertEquals(1, am.bindGuestService(caller.getClientBinder(), null, intent, b, Context.BIND_AUTO_CREATE, 0));
        // Only one "bind false" is scheduled even though two connections bound with the same
        // intent, because the second reuses the existing binding.
        assertEquals(Arrays.asList("bind false"), calls);
        assertEquals(1, record.bindings.size());

        calls.clear();
        IBinder service = new Binder();
        // Publishing sends the binder to every connection on the binding. Their order is not
        // fixed, so the test checks the size and membership, not a sequence.
        am.publishService(record, intent, service);
        assertEquals(2, calls.size());
        assertTrue(calls.containsAll(Arrays.asList("a .Svc true false", "b .Svc true false")));
        // Once published, the binder can be read back for the intent without binding.
        assertSame(service, am.peekService(intent, 0));

        calls.clear();
        // Unbinding one of two connections schedules nothing while connection b still holds the
        // binding.
        assertTrue(am.unbindGuestService(a));
        assertEquals(Arrays.asList(), calls);
        // Removing the last connection schedules the service's unbind. The service stays started,
        // so it is not stopped.
        assertTrue(am.unbindGuestService(b));
        assertEquals(Arrays.asList("unbind"), calls);

        calls.clear();
        // The first stop returns 1 and schedules "stop". A second stop returns 0 because the
        // service is no longer running.
        assertEquals(1, am.stopGuestService(null, intent, 0));
        assertEquals(Arrays.asList("stop"), calls);
        assertEquals(0, am.stopGuestService(null, intent, 0));
        // A fresh Binder that is no process's client binder is refused with -1.
        assertEquals(-1, am.bindGuestService(new Binder(), null, intent, a, Context.BIND_AUTO_CREATE, 0));
    }

    /** A foreground service's notification is posted on the host under the guest's mapped id, moved when the id
     *  changes, and cancelled on removal. */
    @Test
    public void foregroundServiceNotification() throws Exception {
        Intent intent = new Intent().setClassName(pkg, pkg + ".Svc");
        ComponentName comp = am.startGuestService(null, intent, 0);
        // The service record itself serves as the token passed to setServiceForeground.
        IBinder record = RunningData.getInstance().getServiceRecord(
                com.seltatra.gaia.server.pm.LibraryRegistry.get().resolveService(intent, null, 0, 0).serviceInfo);
        // The shadow of the host's notification manager shows what was actually posted on the host
        // side.
        ShadowNotificationManager nm = shadowOf((NotificationManager) ClientContext.get().getHostContext()
                .getSystemService(Context.NOTIFICATION_SERVICE));
        // Host ids are asked for in advance so the assertions know where guest ids 7 and 8 are
        // expected to land. The notification tag is the package plus "@0" for user 0.
        int id7 = GuestNotificationService.getInstance().dealNotificationId(7, pkg, null, 0);
        int id8 = GuestNotificationService.getInstance().dealNotificationId(8, pkg, null, 0);
        am.setServiceForeground(comp, record, 7, new Notification(), false, 0);
        assertNotNull(nm.getNotification(pkg + "@0", id7));
        // Switching the foreground id to 8 cancels the notification posted under 7 and posts the
        // new one.
        am.setServiceForeground(comp, record, 8, new Notification(), false, 0);
        assertNull(nm.getNotification(pkg + "@0", id7));
        assertNotNull(nm.getNotification(pkg + "@0", id8));
        // Id 0 with no notification and removal set to true cancels the current foreground
        // notification.
        am.setServiceForeground(comp, record, 0, null, true, 0);
        assertNull(nm.getNotification(pkg + "@0", id8));
    }

    /** A host service is bound from the host context, carrying the virtual user. */
    @Test
    public void bindServiceAsUser() {
        // A component in the host package is bound from the host context rather than routed to a
        // guest.
        assertTrue(GuestActivityManager.bindServiceAsUser(new Intent().setClassName(TagUtils.HOST_PKG, "h.Svc"),
                new ServiceConnection() {
                    public void onServiceConnected(ComponentName name, IBinder service) { }
                    public void onServiceDisconnected(ComponentName name) { }
                }, GaiaUserHandle.VUSER_ALL));
        // The intent that reached the host context is read back to check what it carried.
        Intent bound = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // VUSER_ALL arrives as -1 in the extra. The default of -2 tells a missing extra apart from
        // that value.
        assertEquals(-1, bound.getIntExtra("GaiaKey@_vuser_id_", -2));
    }

    /** The provider's process is started; until it is ready no client, then the guest's provider binder. */
    @Test
    public void acquireProviderClient() throws Exception {
        // A minimal ProviderInfo naming the guest package is enough for acquireProviderClient to
        // find the process.
        ProviderInfo info = new ProviderInfo();
        info.packageName = pkg;
        info.name = pkg + ".Prov";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // With no process running for the package, no client is returned yet.
        assertNull(am.acquireProviderClient(0, info));
        ProcessRecordG process = GProcessSupervisorProvider.startProcessLocked(pkg, pkg, 0);
        // The calling pid is faked so onGuestAppBound is attributed to the new process, marking it
        // ready. The reset afterwards keeps later calls from looking as if they came from that
        // process.
        ShadowBinder.setCallingPid(process.getPid());
        am.onGuestAppBound();
        ShadowBinder.reset();
        assertSame(GuestAppFixture.PROVIDER, am.acquireProviderClient(0, info));
    }

    /** Installing sends PACKAGE_ADDED under the host's protected prefix; USER_ADDED from creating a user
     *  reaches a guest receiver for it with the plain action. */
    @Test
    public void protectedBroadcastsUnderHostPrefix() throws Exception {
        // A second package is installed with a receiver for the plain USER_ADDED action.
        String two = pkg + "p";
        GuestAppFixture.install(app, two, "<receiver android:name=\".Rcv\"><intent-filter><action android:name=\""
                + "android.intent.action.USER_ADDED\"/></intent-filter></receiver>");
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The newest host broadcast is the install's PACKAGE_ADDED, sent under the host package's
        // protected prefix rather than as the plain system action.
        assertEquals(TagUtils.HOST_PKG + "_GaiaProtected_android.intent.action.PACKAGE_ADDED",
                sent.get(sent.size() - 1).getAction());
        calls.clear();
        ServiceStubs.UserManagerStub.asInterface(GProcessClient.getInstance().getService("user")).createUser("u", 0);
        // Delivery to guest receivers is posted, so the looper must run before calls holds the
        // receiver entry.
        ShadowLooper.idleMainLooper();
        // The guest receiver sees the plain USER_ADDED action, not the host-prefixed one.
        assertTrue(calls.contains("receiver " + two + ".Rcv android.intent.action.USER_ADDED"));
    }

    /** A broadcast to one guest receiver reaches it only, also without an action; one limited to a guest
     *  app reaches that app's receivers only. */
    @Test
    public void explicitAndPackageBroadcastsReachTheirTargetsOnly() throws Exception {
        String two = pkg + "e";
        // Both receivers of the second package share one filter on the first package's action, so
        // only explicit targeting can separate them.
        String filter = "<intent-filter><action android:name=\"" + pkg + ".ACT\"/></intent-filter>";
        GuestAppFixture.install(app, two, "<receiver android:name=\".Rcv\">" + filter
                + "</receiver><receiver android:name=\".Other\">" + filter + "</receiver>");
        calls.clear();
        // Explicit class plus action: only .Rcv is reached, although .Other matches the same
        // action.
        GuestActivityManager.sendBroadcastAsUser(new Intent(pkg + ".ACT").setClassName(two, two + ".Rcv"), 0);
        // Explicit class with no action still reaches .Other, which logs the action as null.
        GuestActivityManager.sendBroadcastAsUser(new Intent().setClassName(two, two + ".Other"), 0);
        // Limiting to the first package keeps the second package's matching receivers out.
        GuestActivityManager.sendBroadcastAsUser(new Intent(pkg + ".ACT").setPackage(pkg), 0);
        ShadowLooper.idleMainLooper();
        // Only receiver entries are kept, so other logged events don't disturb the check of
        // delivery order, which follows send order.
        calls.removeIf(call -> !call.startsWith("receiver "));
        assertEquals(Arrays.asList("receiver " + two + ".Rcv " + pkg + ".ACT", "receiver " + two + ".Other null",
                "receiver " + pkg + ".Rcv " + pkg + ".ACT"), calls);
    }

    /** A host broadcast for user 0 matching a manifest receiver's filter reaches the receiver's process with
     *  the guest intent, once although the app has a second user and the receiver two matching filters, and after a
     *  reinstall by its new filter only; without a process the pending result is finished. */
    @Test
    public void staticReceiverDispatch() throws Exception {
        // A second user is created before installing, so the app exists for two users while the
        // broadcast targets user 0 only.
        ServiceStubs.UserManagerStub.asInterface(GProcessClient.getInstance().getService("user")).createUser("u", 0);
        String two = pkg + "u";
        String filter = "<intent-filter><action android:name=\"" + two + ".ACT\"/></intent-filter>";
        // The filter appears twice on one receiver, and the test requires that this yields a
        // single delivery.
        GuestAppFixture.install(app, two, "<receiver android:name=\".Rcv\">" + filter + filter + "</receiver>");
        calls.clear();
        GuestActivityManager.sendBroadcastAsUser(new Intent(two + ".ACT"), 0);
        ShadowLooper.idleMainLooper();
        // Exactly one delivery, despite the second user and the duplicate filter.
        assertEquals(1, Collections.frequency(calls, "receiver " + two + ".Rcv " + two + ".ACT"));
        // Reinstalling replaces the receiver's filter with one on the NEW action.
        GuestAppFixture.install(app, two, "<receiver android:name=\".Rcv\"><intent-filter><action android:name=\""
                + two + ".NEW\"/></intent-filter></receiver>");
        calls.clear();
        GuestActivityManager.sendBroadcastAsUser(new Intent(two + ".NEW"), 0);
        GuestActivityManager.sendBroadcastAsUser(new Intent(two + ".ACT"), 0);
        ShadowLooper.idleMainLooper();
        // After the reinstall only the NEW action is delivered, and the old ACT action reaches
        // nothing.
        assertEquals(Arrays.asList("receiver " + two + ".Rcv " + two + ".NEW"), calls);

        ActivityInfo info = new ActivityInfo();
        info.name = pkg + ".Rcv";
        // The shell intent carries the guest intent in the extra that static broadcast handling
        // reads.
        Intent shell = new Intent("shell").putExtra("GaiaKey@_guest_intent_", new Intent("test.ACT"));

        BroadcastReceiver.PendingResult result = new BroadcastReceiver.PendingResult(0, null, null,
                BroadcastReceiver.PendingResult.TYPE_UNREGISTERED, false, false, null, 0, 0);
        // Package and process are named for an app that has no process, driving the path where no
        // receiver can run.
        info.packageName = info.processName = "no.such.app" + System.nanoTime();
        // The broadcast still counts as handled.
        assertTrue(GuestActivityManager.getInstance().handleStaticBroadcast(0, info, shell,
                new PendingResultData(result)));
        // The pending result's future is done, showing the result was finished rather than left
        // open.
        assertTrue(((ShadowBroadcastPendingResult) Shadow.extract(result)).getFuture().isDone());
    }
}
