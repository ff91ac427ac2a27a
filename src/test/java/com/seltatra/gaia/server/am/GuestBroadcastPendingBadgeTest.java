/*
 * Exercises the guest activity manager's broadcast, PendingIntent and badge paths through the
 * supervisor's "activity" service. Each test starts the supervisor provider and registers a host
 * receiver for "guest.ACTION", so a redirected guest broadcast can be counted in received after
 * the main looper runs. Broadcasts go through broadcastIntentLocked or the static send helpers.
 * PendingIntents are built with getIntentSender and then sent; the host-side activity, service or
 * broadcast each one produces is unwrapped with RemoteIntent or passed to the pending receiver
 * proxy. Badge counts are pushed to a listener binder.
 */
package com.seltatra.gaia.server.am;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.client.BadgerChangeListener;
import com.seltatra.gaia.client.stub.GuestPendingReceiverProxy;
import com.seltatra.gaia.remote.BadgerInfo;
import com.seltatra.gaia.remote.RemoteIntent;
import com.seltatra.gaia.server.GProcessSupervisorProvider;
import com.seltatra.gaia.server.ipc.ActivityManagerStub;
import com.seltatra.gaia.server.ipc.IGuestActivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GuestBroadcastPendingBadgeTest {

    private IGuestActivityManager am;
    private Application app;
    /**
     * Collects every intent the host receiver gets; each test instance has its own list.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void startSupervisor() throws Exception {
        Robolectric.setupContentProvider(GProcessSupervisorProvider.class, GProcessSupervisorProvider.AUTHORITY);
        am = ActivityManagerStub.asInterface(GProcessSupervisorProvider.getSupervisorBinder().getService("activity"));
        app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("guest.ACTION"), Context.RECEIVER_EXPORTED);
    }

    /** A guest broadcast is redirected and reaches a receiver; protected ones are refused, shortcuts dropped;
     *  a package-removed broadcast kills the package's processes. */
    @Test
    public void guestBroadcastRedirectedOrRefused() throws Exception {
        Intent sent = am.broadcastIntentLocked(new Intent("guest.ACTION"), null, 10001, 1, "guest.pkg");
        // The redirected intent is addressed to the host package, so the host receiver can get it.
        assertEquals(TagUtils.HOST_PKG, sent.getPackage());
        app.sendBroadcast(sent);
        // Delivery is queued on the main looper, so the count changes only after the looper is
        // idled.
        ShadowLooper.idleMainLooper();
        assertEquals(1, received.size());

        try {
            // From guest uid 10001, a boot-completed broadcast is refused with SecurityException.
            am.broadcastIntentLocked(new Intent(Intent.ACTION_BOOT_COMPLETED), null, 10001, 1, "guest.pkg");
            fail();
        } catch (SecurityException expected) {
        }
        // A shortcut-install broadcast yields null: it is dropped without being sent and without
        // an exception.
        assertNull(am.broadcastIntentLocked(new Intent("com.android.launcher.action.INSTALL_SHORTCUT"), null, 10001, 1, "guest.pkg"));
        // The same boot-completed intent is accepted from uid 1000, so the refusal depends on the
        // calling uid.
        assertNotNull(am.broadcastIntentLocked(new Intent(Intent.ACTION_BOOT_COMPLETED), null, 1000, 1, "guest.pkg"));

        // nanoTime gives a package name that no other install in the run has used.
        String pkg = "test.kill.a" + System.nanoTime();
        // setUp registers the fake stub providers that startProcessLocked needs to bring up a
        // process for the package.
        GuestAppFixture.install(GuestAppFixture.setUp(), pkg, "");
        ProcessRecordG process = GProcessSupervisorProvider.startProcessLocked(pkg, pkg, 0);
        // The package name travels in the data URI as package:<pkg>.
        am.broadcastIntentLocked(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", pkg, null)),
                null, 1000, 1, "guest.pkg");
        assertFalse(process.isAlive());
    }

    /** A server-side broadcast is redirected and sent from the host context; package URIs read package:pkg. */
    @Test
    public void serverBroadcastReachesReceiver() {
        // This is the only send in this test, so exactly one intent arrives after the looper
        // idles.
        GuestActivityManager.sendBroadcastAsUser(new Intent("guest.ACTION"), 0);
        ShadowLooper.idleMainLooper();
        assertEquals(1, received.size());
        GuestActivityManager.sendPackageAdded("com.foo", 10001, false);
        // Robolectric records every broadcast the application sent; the last one is the
        // package-added intent.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The scheme-specific part of package:com.foo is com.foo.
        assertEquals("com.foo", sent.get(sent.size() - 1).getData().getSchemeSpecificPart());
    }

    /** Activity, broadcast and service PendingIntents are made, found by uuid and sent to the proxies. */
    @Test
    public void pendingIntentsMadeFoundAndSent() throws Exception {
        Intent guestActivity = new Intent().setClassName("guest.pkg", "guest.pkg.Main");
        // The first argument picks the kind of sender: 2 here for the activity, 1 for the
        // broadcast and 5 for the service, matching the variable names.
        PendingIntent activity = am.getIntentSender(2, 10001, "guest.pkg", null, 1,
                new Intent[]{guestActivity}, null, PendingIntent.FLAG_IMMUTABLE, null);
        PendingIntent broadcast = am.getIntentSender(1, 10001, "guest.pkg", null, 1,
                new Intent[]{new Intent("guest.ACTION")}, null, PendingIntent.FLAG_IMMUTABLE, null);
        PendingIntent service = am.getIntentSender(5, 10001, "guest.pkg", null, 1,
                new Intent[]{new Intent().setClassName("guest.pkg", "guest.pkg.Svc")}, null, PendingIntent.FLAG_IMMUTABLE, null);
        // Type 3 with flags 0 instead of FLAG_IMMUTABLE gives no sender.
        assertNull(am.getIntentSender(3, 10001, "guest.pkg", null, 1, new Intent[]{guestActivity}, null, 0, null));

        // The PendingIntent's saved intent carries the record's uuid as its action, and that uuid
        // is used to look the record up.
        String uuid = shadowOf(activity).getSavedIntent().getAction();
        PendingIntentRecord record = GuestActivityManager.getInstance().getPendingIntentByUuid(uuid);
        // The record's binder maps back to the creating package.
        assertEquals("guest.pkg", am.getPendingIntentPackage(record.binder));

        activity.send();
        // Sending starts a host shell activity, which RemoteIntent reads back into the same uuid
        // and the guest target intent.
        Intent shell = shadowOf(app).getNextStartedActivity();
        assertEquals(TagUtils.PENDING_ACTIVITY_CLASS, shell.getComponent().getClassName());
        RemoteIntent remote = new RemoteIntent(shell);
        assertEquals(uuid, remote.uuid);
        assertEquals(guestActivity.getComponent(), remote.targetIntent.getComponent());

        service.send();
        Intent started = shadowOf(app).getNextStartedService();
        // Services started earlier in the run are skipped until the pending-service shell turns
        // up.
        while (!TagUtils.PENDING_SERVICE_CLASS.equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        RemoteIntent remoteService = new RemoteIntent(started);
        // The service PendingIntent is delivered as a foreground start.
        assertTrue(remoteService.foreground);
        assertEquals("guest.pkg.Svc", remoteService.targetIntent.getComponent().getClassName());

        broadcast.send();
        ShadowLooper.idleMainLooper();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The proxy is run by hand on the last broadcast; the guest intent it passes on reaches
        // the host receiver once the looper idles.
        new GuestPendingReceiverProxy().onReceive(app, sent.get(sent.size() - 1));
        ShadowLooper.idleMainLooper();
        assertEquals("guest.ACTION", received.get(received.size() - 1).getAction());
    }

    /** A badge change reaches the listener, keeping one count per package. */
    @Test
    public void badgeChangeReachesListener() throws Exception {
        final List<BadgerInfo> seen = new ArrayList<>();
        am.setBadgerListener(new BadgerChangeListener.Stub() {
            @Override
            public void onBadgersChanged(List<BadgerInfo> infos) {
                // Each callback carries the whole list, so seen is replaced rather than appended
                // to.
                seen.clear();
                seen.addAll(infos);
            }
        }.asBinder());
        BadgerInfo info = new BadgerInfo();
        info.packageName = "badge.pkg";
        info.badgerCount = 3;
        am.notifyBadgerChange(info);
        info = new BadgerInfo();
        info.packageName = "badge.pkg";
        info.badgerCount = 5;
        am.notifyBadgerChange(info);
        // If no entry for badge.pkg arrives, -1 stays and the check below fails; with 3 then 5
        // pushed, the entry reads 5.
        int count = -1;
        for (BadgerInfo b : seen) {
            if (b.packageName.equals("badge.pkg")) count = b.badgerCount;
        }
        assertEquals(5, count);
    }
}
