package com.seltatra.gaia.client.hook.activity;

import static com.seltatra.gaia.server.am.GuestAppFixture.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ContentProviderHolder;
import android.app.IActivityManager;
import android.app.IServiceConnection;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.IIntentSender;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.client.ClientContext;
import com.seltatra.gaia.client.stub.GuestPendingServiceProxy;
import com.seltatra.gaia.os.UserInfoG;
import com.seltatra.gaia.server.AppManagerAidl;
import com.seltatra.gaia.server.GProcessSupervisorProvider;
import com.seltatra.gaia.server.am.GuestActivityManager;
import com.seltatra.gaia.server.am.GuestAppFixture;
import com.seltatra.gaia.server.am.ProcessRecordG;
import com.seltatra.gaia.server.am.RunningData;
import com.seltatra.gaia.server.am.ServiceRecord;
import com.seltatra.gaia.server.pm.GaiaUserManagerService;
import com.seltatra.gaia.server.pm.LibraryRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A guest process (this JVM named as the slot the supervisor attaches the real GProcessClient in, as
 * StubProcessStartJobTest does, for a second user) calls the holder that ActivityManagerHook installs. Robolectric
 * shadows ActivityManager.getService() with a null proxy, so the holder is made here over a platform that records
 * its calls and sends the broadcasts it gets. The app's components run in its ":b" process, a fake client that
 * records what it is told.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityManagerHooksJobTest {
    private final List<String> platformCalls = new ArrayList<>();
    private Object[] platformArgs;
    private IActivityManager am;
    private String pkg;
    private int user;
    private Field instance;
    private Object savedContext;
    private String savedProcessName;

    @Before
    @SuppressWarnings("unchecked")
    public void guestProcess() throws Exception {
        AppManagerAidl app = GuestAppFixture.setUp();
        // The second user (made once per JVM) exists before the install, which gives the app to every user.
        user = 0;
        for (UserInfoG info : GaiaUserManagerService.getInstance().getUsers(true)) user = Math.max(user, info.id);
        if (user == 0) user = GaiaUserManagerService.getInstance().createUser("u", 0).id;
        pkg = "test.hook.a" + System.nanoTime();
        GuestAppFixture.install(app, pkg, "<service android:name=\".Svc\" android:process=\":b\"/>"
                + "<receiver android:name=\".Rcv\" android:process=\":b\"><intent-filter><action android:name=\""
                + pkg + ".ACT\"/></intent-filter></receiver><provider android:name=\".Prov\" android:authorities=\""
                + pkg + ".auth\" android:process=\":b\"/>");
        int vpid = 0;
        while (RunningData.getInstance().getProcessInfo(vpid) != null) vpid++;
        Robolectric.setupContentProvider((Class<ContentProvider>) Class.forName(
                "com.seltatra.gaia.client.stub.GuestInitializerProvider$Guest" + vpid), TagUtils.getStubAuthority(vpid));
        instance = ClientContext.class.getDeclaredField("instance");
        instance.setAccessible(true);
        savedContext = instance.get(null);
        savedProcessName = Application.getProcessName();
        ShadowApplication.setProcessName(TagUtils.getPrimaryProcName() + ":p" + vpid);
        instance.set(null, null);
        GProcessSupervisorProvider.startProcessLocked(pkg, pkg, user);
        IInterface platform = (IInterface) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
                new Class<?>[]{IActivityManager.class}, (p, m, a) -> {
                    platformCalls.add(m.getName());
                    platformArgs = a;
                    if (m.getName().equals("broadcastIntentWithFeature")) {
                        RuntimeEnvironment.getApplication().sendBroadcast((Intent) a[2]);
                    } else if (m.getName().equals("getInfoForIntentSender")) {
                        return new ActivityManager.PendingIntentInfo(TagUtils.HOST_PKG, 10000, true, 1);
                    }
                    return m.getReturnType() == int.class ? 0 : m.getReturnType() == boolean.class ? false : null;
                });
        am = (IActivityManager) new ActivityManagerProxy(platform).getProxy();
        calls.clear();
    }

    @After
    public void restore() throws Exception {
        ShadowApplication.setProcessName(savedProcessName);
        instance.set(null, savedContext);
    }

    private ServiceRecord serviceRecord(Intent intent) {
        return RunningData.getInstance().getServiceRecord(LibraryRegistry.get().resolveService(intent, null, 0, user)
                .serviceInfo);
    }

    /** The host PendingIntent whose target the hook handed out. */
    private static PendingIntent hostPendingIntent(IIntentSender sender) {
        List<PendingIntent> created = ReflectionHelpers.getStaticField(ShadowPendingIntent.class, "createdIntents");
        for (PendingIntent pendingIntent : created) {
            if (pendingIntent.getTarget() == sender) {
                return pendingIntent;
            }
        }
        return null;
    }

    private List<String> told() {
        ShadowLooper.idleMainLooper();
        calls.removeIf(c -> c.startsWith("attach"));
        return calls;
    }

    /** Start, bind, unbind and stop reach the service's process; what the service publishes reaches the guest's
     *  connection. */
    @Test
    public void guestServiceStartBindUnbindStop() throws Exception {
        Intent intent = new Intent().setClassName(pkg, pkg + ".Svc");
        assertEquals(intent.getComponent(), am.startService(null, intent, null, false, pkg, null, 0));
        List<ComponentName> connected = new ArrayList<>();
        IServiceConnection connection = new IServiceConnection.Stub() {
            public void connected(ComponentName name, IBinder service, boolean dead) {
                connected.add(name);
            }
        };
        assertEquals(1, am.bindService(null, null, intent, null, connection, Context.BIND_AUTO_CREATE, pkg, 0));
        am.publishService(serviceRecord(intent), intent, new Binder());
        assertEquals(Arrays.asList(intent.getComponent()), connected);
        assertTrue(am.unbindService(connection));
        assertEquals(1, am.stopService(null, intent, null, 0));
        assertEquals(Arrays.asList("create " + pkg + ".Svc", "args 1", "bind false", "unbind", "stop"), told());
        assertEquals(new ArrayList<>(), platformCalls);
    }

    /** The host intent made of a guest broadcast goes to the platform and reaches the guest app's receiver. */
    @Test
    public void guestBroadcastReachesGuestReceiver() throws Exception {
        am.broadcastIntentWithFeature(null, null, new Intent(pkg + ".ACT"), null, null, 0, null, null, null, null,
                null, -1, null, false, false, 0);
        assertEquals(TagUtils.HOST_PKG, ((Intent) platformArgs[2]).getPackage());
        assertEquals(Arrays.asList("receiver " + pkg + ".Rcv " + pkg + ".ACT"), told());
    }

    /** A broadcast PendingIntent made through the hook names the guest in its user as its creator and, sent, reaches
     *  the guest app's receiver; the shell of a service one starts the service for the user that made it. */
    @Test
    public void pendingIntentsReachGuestComponents() throws Exception {
        IIntentSender broadcast = am.getIntentSenderWithFeature(1, pkg, null, null, null, 0,
                new Intent[]{new Intent(pkg + ".ACT")}, null, PendingIntent.FLAG_IMMUTABLE, null, 0);
        ActivityManager.PendingIntentInfo info = am.getInfoForIntentSender(broadcast);
        assertEquals(pkg, info.getCreatorPackage());
        assertEquals(LibraryRegistry.get().getPackageUid(pkg, user), info.getCreatorUid());
        hostPendingIntent(broadcast).send();
        assertEquals(Arrays.asList("receiver " + pkg + ".Rcv " + pkg + ".ACT"), told());
        calls.clear();
        Intent service = new Intent().setClassName(pkg, pkg + ".Svc");
        PendingIntent pendingService = hostPendingIntent(am.getIntentSenderWithFeature(4, pkg, null, null, null, 0,
                new Intent[]{service}, null, PendingIntent.FLAG_IMMUTABLE, null, 0));
        Robolectric.buildService(GuestPendingServiceProxy.class, shadowOf(pendingService).getSavedIntent()).create()
                .startCommand(0, 1);
        assertEquals(Arrays.asList("create " + pkg + ".Svc", "args 1"), told());
        assertEquals(user, serviceRecord(service).app.vuserId);
    }

    /** A guest authority gives the provider binder of the guest app's process. */
    @Test
    public void guestAuthorityGivesGuestProvider() throws Exception {
        ProcessRecordG process = GProcessSupervisorProvider.startProcessLocked(pkg + ":b", pkg, user);
        ShadowBinder.setCallingPid(process.getPid());
        GuestActivityManager.getInstance().onGuestAppBound();
        ShadowBinder.reset();
        ContentProviderHolder holder = am.getContentProvider(null, pkg, pkg + ".auth", 0, false);
        assertSame(process.getClient().acquireProviderClient(holder.info), holder.provider.asBinder());
    }

    /** The guest's user's running services include the one started; a force stop of the app kills its processes. */
    @Test
    public void guestServicesListedAndAppForceStopped() throws Exception {
        Intent intent = new Intent().setClassName(pkg, pkg + ".Svc");
        am.startService(null, intent, null, false, pkg, null, 0);
        ProcessRecordG process = serviceRecord(intent).app;
        List<ComponentName> running = new ArrayList<>();
        for (ActivityManager.RunningServiceInfo info : am.getServices(100, 0)) {
            running.add(info.service);
        }
        assertTrue(running.contains(intent.getComponent()));
        am.forceStopPackage(pkg, 0);
        assertFalse(process.isAlive());
    }

    /** An intent no guest service answers and an authority no guest holds reach the platform unchanged. */
    @Test
    public void nonGuestCallsReachPlatformUnchanged() throws Exception {
        Intent intent = new Intent().setClassName("other.app", "other.app.Svc");
        am.startService(null, intent, null, false, pkg, null, 0);
        assertSame(intent, platformArgs[1]);
        am.getContentProvider(null, pkg, "other.auth", 0, false);
        assertEquals("other.auth", platformArgs[2]);
        assertEquals(Arrays.asList("startService", "getContentProvider"), platformCalls);
    }
}
