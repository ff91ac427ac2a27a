/*
 * Checks one round trip of a guest broadcast PendingIntent. The container's "activity" service
 * wraps a guest intent in a host PendingIntent. The host intent saved in that PendingIntent is
 * handed to GuestPendingReceiverProxy, and the test reads the application's last broadcast to find
 * the guest intent and user id the proxy sent on.
 */
package com.seltatra.gaia.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.seltatra.gaia.client.stub.GuestPendingReceiverProxy;
import com.seltatra.gaia.server.GProcessSupervisorProvider;
import com.seltatra.gaia.server.ipc.ActivityManagerStub;
import com.seltatra.gaia.server.ipc.IGuestActivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PendingReceiverJobTest {
    /** A host broadcast PendingIntent made by "activity" for a guest intent, received by the proxy, is sent on
     *  carrying the guest intent, its user and the alarm count. */
    @Test
    public void pendingBroadcastReachesGuestReceiver() throws Exception {
        Robolectric.setupContentProvider(GProcessSupervisorProvider.class, GProcessSupervisorProvider.AUTHORITY);
        IGuestActivityManager am = ActivityManagerStub.asInterface(GProcessClient.getInstance().getService("activity"));
        // The nanoTime suffix gives each run its own package, so records left by other tests in
        // the same JVM cannot match this one.
        String pkg = "test.pending" + System.nanoTime();
        Intent guest = new Intent(pkg + ".ALARM").setClassName(pkg, pkg + ".Receiver");
        PendingIntent pi = am.getIntentSender(1, 10000, pkg, null, 7, new Intent[]{guest}, null,
                PendingIntent.FLAG_IMMUTABLE, null);
        // Copies the saved host intent and adds an alarm count of 3; the assertion below expects
        // that 3 to be carried into the delivered guest intent.
        Intent shell = new Intent(shadowOf(pi).getSavedIntent()).putExtra(Intent.EXTRA_ALARM_COUNT, 3);

        Application app = RuntimeEnvironment.getApplication();
        new GuestPendingReceiverProxy().onReceive(app, shell);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The proxy's broadcast is taken to be the newest one the shadow application recorded.
        Intent out = sent.get(sent.size() - 1);
        Intent delivered = out.getParcelableExtra("GaiaKey@_guest_intent_");
        assertEquals(guest.getComponent(), delivered.getComponent());
        assertEquals(pkg + ".ALARM", delivered.getAction());
        assertEquals(3, delivered.getIntExtra(Intent.EXTRA_ALARM_COUNT, -1));
        // The user id travels on the outer broadcast, not inside the guest intent; 0 is the
        // expected user for this sender.
        assertEquals(0, out.getIntExtra("GaiaKey@_vuser_id_", -1));
    }
}
