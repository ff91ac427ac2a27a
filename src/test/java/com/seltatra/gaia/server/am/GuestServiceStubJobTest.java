/*
 * Tests that a shell intent made by createServiceShellIntent, when started on its stub service,
 * reaches the guest service. The process bootstrap singleton is made to look already bound to the
 * package by setting three of its private fields. This lets the stub load Svc through the test's
 * class loader and application. The stub creates its own Svc instance, so Svc reports into a
 * static list that the test can read.
 */
package com.seltatra.gaia.server.am;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.client.GProcessClient;
import com.seltatra.gaia.client.GuestProcessBootstrap;
import com.seltatra.gaia.client.stub.GuestServiceStub;
import com.seltatra.gaia.server.AppManagerAidl;
import com.seltatra.gaia.server.ipc.ActivityManagerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GuestServiceStubJobTest {
    /**
     * Static because the stub instantiates Svc itself and the test holds no reference to that
     * instance.
     */
    static final List<String> seen = new ArrayList<>();

    public static class Svc extends Service {
        public void onCreate() { seen.add("create"); }
        /**
         * Logs each start's action, so "start go" shows that the guest intent, not the shell
         * intent, was passed on.
         */
        public int onStartCommand(Intent i, int f, int id) { seen.add("start " + i.getAction()); return START_NOT_STICKY; }
        public IBinder onBind(Intent i) { return null; }
    }

    /** The shell intent made by createServiceShellIntent, started on its stub service, creates the guest
     *  service once in the process client and hands it each start's guest intent. */
    @Test
    public void shellIntentReachesGuestService() throws Exception {
        AppManagerAidl app = GuestAppFixture.setUp();
        String pkg = "test.stub.s" + System.nanoTime();
        GuestAppFixture.install(app, pkg, "<service android:name=\"" + Svc.class.getName() + "\"/>");
        GuestProcessBootstrap boot = GuestProcessBootstrap.getInstance();
        // Package, class loader and application are set by reflection so the client process
        // behaves as if already bound to the guest app.
        ReflectionHelpers.setField(boot, "mPackageName", pkg);
        ReflectionHelpers.setField(boot, "mClassLoader", Svc.class.getClassLoader());
        ReflectionHelpers.setField(boot, "mApplication", RuntimeEnvironment.getApplication());
        Intent shell = ActivityManagerStub.asInterface(GProcessClient.getInstance().getService("activity"))
                .createServiceShellIntent(new Intent("go").setClassName(pkg, Svc.class.getName()), 0);
        // The shell intent carries the virtual process id. -1 is only the default when the extra
        // is missing.
        int vpid = shell.getIntExtra("GaiaKey@_vpid_", -1);
        // The stub class is chosen by the virtual process id.
        assertEquals(TagUtils.getStubServiceClassName(vpid), shell.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Class<? extends Service> stub = (Class<? extends Service>) Class.forName(shell.getComponent().getClassName());
        // The stub is created once and then started twice, with start ids 1 and 2.
        Robolectric.buildService(stub, shell).create().startCommand(0, 1).startCommand(0, 2);
        // Handing the work to the guest service is posted, so the main looper is idled before
        // checking.
        shadowOf(Looper.getMainLooper()).idle();
        // One create followed by two starts shows the guest service was created once and received
        // the guest action on each start.
        assertEquals(List.of("create", "start go", "start go"), seen);
    }
}
