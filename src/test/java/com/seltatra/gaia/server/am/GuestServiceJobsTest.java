package com.seltatra.gaia.server.am;

import static com.seltatra.gaia.server.am.GuestAppFixture.calls;
import static org.junit.Assert.*;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.os.Binder;
import android.os.IBinder;

import com.seltatra.gaia.client.GProcessClient;
import com.seltatra.gaia.client.stub.IGuestServiceConnection;
import com.seltatra.gaia.remote.PendingResultData;
import com.seltatra.gaia.server.AppManagerAidl;
import com.seltatra.gaia.server.GProcessSupervisorProvider;
import com.seltatra.gaia.server.ipc.ActivityManagerStub;
import com.seltatra.gaia.server.ipc.IGuestActivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowBroadcastPendingResult;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GuestServiceJobsTest {
    private AppManagerAidl app;
    private IGuestActivityManager am;
    private String pkg;

    @Before
    public void start() throws Exception {
        app = GuestAppFixture.setUp();
        am = ActivityManagerStub.asInterface(GProcessClient.getInstance().getService("activity"));
        pkg = "test.svc.a" + System.nanoTime();
        GuestAppFixture.install(app, pkg, "<service android:name=\".Svc\"/><receiver android:name=\".Rcv\"/>");
    }

    private static IGuestServiceConnection connection(String name) {
        return new IGuestServiceConnection.Stub() {
            public void connected(ComponentName comp, IBinder service, boolean dead) {
                calls.add(name + " " + comp.getShortClassName() + " " + (service != null) + " " + dead);
            }
        };
    }

    /** J13: start creates the record and schedules create and args; a second bind reuses the binding; publishing
     *  reaches both connections; unbinding the last one unbinds the service (it stays started); stop stops it. */
    @Test
    public void guestServiceStartBindPublishUnbindStop() throws Exception {
        ProcessRecordG caller = GProcessSupervisorProvider.startProcessLocked(pkg, pkg, 0);
        calls.clear();
        Intent intent = new Intent().setClassName(pkg, pkg + ".Svc");
        assertEquals(new ComponentName(pkg, pkg + ".Svc"), am.startGuestService(null, intent, 0));
        assertEquals(Arrays.asList("create " + pkg + ".Svc", "args 1"), calls);
        ServiceRecord record = RunningData.getInstance().getServiceRecord(
                com.seltatra.gaia.server.pm.LibraryRegistry.get().resolveService(intent, null, 0, 0).serviceInfo);
        assertSame(caller, record.app);

        calls.clear();
        IGuestServiceConnection a = connection("a"), b = connection("b");
        assertEquals(1, am.bindGuestService(caller.getClientBinder(), null, intent, a, Context.BIND_AUTO_CREATE, 0));
        assertEquals(1, am.bindGuestService(caller.getClientBinder(), null, intent, b, Context.BIND_AUTO_CREATE, 0));
        assertEquals(Arrays.asList("bind false"), calls);
        assertEquals(1, record.bindings.size());

        calls.clear();
        IBinder service = new Binder();
        am.publishService(record, intent, service);
        assertEquals(2, calls.size());
        assertTrue(calls.containsAll(Arrays.asList("a .Svc true false", "b .Svc true false")));
        assertSame(service, am.peekService(intent, 0));

        calls.clear();
        assertTrue(am.unbindGuestService(a));
        assertEquals(Arrays.asList(), calls);
        assertTrue(am.unbindGuestService(b));
        assertEquals(Arrays.asList("unbind"), calls);

        calls.clear();
        assertEquals(1, am.stopGuestService(null, intent, 0));
        assertEquals(Arrays.asList("stop"), calls);
        assertEquals(0, am.stopGuestService(null, intent, 0));
        assertEquals(-1, am.bindGuestService(new Binder(), null, intent, a, Context.BIND_AUTO_CREATE, 0));
    }

    /** J16: the provider's process is started; until it is ready no client, then the guest's provider binder. */
    @Test
    public void acquireProviderClient() throws Exception {
        ProviderInfo info = new ProviderInfo();
        info.packageName = pkg;
        info.name = pkg + ".Prov";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        assertNull(am.acquireProviderClient(0, info));
        ProcessRecordG process = GProcessSupervisorProvider.startProcessLocked(pkg, pkg, 0);
        ShadowBinder.setCallingPid(process.getPid());
        am.onGuestAppBound();
        ShadowBinder.reset();
        assertSame(GuestAppFixture.PROVIDER, am.acquireProviderClient(0, info));
    }

    /** J18: a static broadcast reaches the receiver's process with the guest intent; without a process the
     *  pending result is finished. */
    @Test
    public void staticReceiverDispatch() throws Exception {
        ActivityInfo info = new ActivityInfo();
        info.packageName = pkg;
        info.name = pkg + ".Rcv";
        info.processName = pkg;
        Intent shell = new Intent("shell").putExtra("GaiaKey@_guest_intent_", new Intent("test.ACT"));
        calls.clear();
        assertTrue(GuestActivityManager.getInstance().handleStaticBroadcast(0, info, shell, null));
        assertTrue(calls.contains("receiver " + pkg + ".Rcv test.ACT"));

        BroadcastReceiver.PendingResult result = new BroadcastReceiver.PendingResult(0, null, null,
                BroadcastReceiver.PendingResult.TYPE_UNREGISTERED, false, false, null, 0, 0);
        info.packageName = info.processName = "no.such.app" + System.nanoTime();
        assertTrue(GuestActivityManager.getInstance().handleStaticBroadcast(0, info, shell,
                new PendingResultData(result)));
        assertTrue(((ShadowBroadcastPendingResult) Shadow.extract(result)).getFuture().isDone());
    }
}
