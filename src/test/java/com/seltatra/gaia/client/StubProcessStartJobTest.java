package com.seltatra.gaia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ActivityTaskManager;
import android.app.IActivityTaskManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.client.proxy.ActivityProxies;
import com.seltatra.gaia.remote.GuestProcessInfo;
import com.seltatra.gaia.remote.RemoteIntent;
import com.seltatra.gaia.server.AppManagerAidl;
import com.seltatra.gaia.server.GProcessSupervisorProvider;
import com.seltatra.gaia.server.am.ActivityRecordG;
import com.seltatra.gaia.server.am.GuestAppFixture;
import com.seltatra.gaia.server.am.ProcessRecordG;
import com.seltatra.gaia.server.am.RunningData;
import com.seltatra.gaia.server.ipc.ActivityManagerStub;
import com.seltatra.gaia.server.ipc.IGuestActivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StubProcessStartJobTest.PlatformTaskManager.class)
public class StubProcessStartJobTest {

    private final Map<Field, Object> saved = new HashMap<>();
    private IGuestActivityManager am;
    private String pkg;
    private int vpid;

    /** The platform's task manager as Robolectric plays it, recording the intent of the last activity start. */
    @Implements(value = ActivityTaskManager.class, isInAndroidSdk = false)
    public static class PlatformTaskManager {
        static Intent started;

        @Implementation
        protected static IActivityTaskManager getService() {
            IActivityTaskManager platform = ReflectionHelpers.createDeepProxy(IActivityTaskManager.class);
            return (IActivityTaskManager) Proxy.newProxyInstance(IActivityTaskManager.class.getClassLoader(),
                    new Class<?>[]{IActivityTaskManager.class}, (proxy, method, args) -> {
                        if (method.getName().equals("startActivity")) started = (Intent) args[3];
                        return method.invoke(platform, args);
                    });
        }
    }

    /** The guest app's provider, loaded from the test's class path (the guest APK's dex cannot be loaded here). */
    public static class GuestProvider extends ContentProvider {
        static ContentProvider created;
        public boolean onCreate() { created = this; return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The guest app's Application: its onCreate runs what a test gives it. */
    public static class GuestApplication extends Application {
        static Runnable created = () -> { };
        public void onCreate() { created.run(); }
    }

    /** Plays a stub process: the slot's real GuestInitializerProvider.GuestN answers "_GAIA|_init_process_" with
     *  the real GProcessClient. Host, supervisor and guest share this JVM, so the process is named "<host>:pN" for
     *  the slot the supervisor takes next, as the platform names the process of GuestN, and gets a pid of its own;
     *  as a new process it has no ClientContext and no bound guest app yet. Both are put back afterwards. */
    @Before
    @SuppressWarnings("unchecked")
    public void playStubProcess() throws Exception {
        AppManagerAidl app = GuestAppFixture.setUp();
        am = ActivityManagerStub.asInterface(GProcessClient.getInstance().getService("activity"));
        pkg = "test.pc.a" + System.nanoTime();
        GuestAppFixture.installApplication(app, pkg, " android:name=\"" + GuestApplication.class.getName() + "\"",
                "<activity android:name=\".Main\"><intent-filter>"
                + "<action android:name=\"android.intent.action.MAIN\"/><category android:name=\"android.intent.category.LAUNCHER\"/>"
                + "</intent-filter></activity><provider android:name=\"" + GuestProvider.class.getName()
                + "\" android:authorities=\"" + pkg + "\"/>");
        while (RunningData.getInstance().getProcessInfo(vpid) != null) vpid++;
        Robolectric.setupContentProvider((Class<ContentProvider>) Class.forName(
                "com.seltatra.gaia.client.stub.GuestInitializerProvider$Guest" + vpid), TagUtils.getStubAuthority(vpid));
        ShadowApplication.setProcessName(TagUtils.getPrimaryProcName() + ":p" + vpid);
        ShadowProcess.setPid(800000 + vpid);
        save(ClientContext.class.getDeclaredField("instance"));
        for (Field field : GuestProcessBootstrap.class.getDeclaredFields()) {
            if (!Modifier.isFinal(field.getModifiers())) save(field);
        }
    }

    private void save(Field field) throws Exception {
        field.setAccessible(true);
        saved.put(field, field.get(GuestProcessBootstrap.getInstance()));
        field.set(GuestProcessBootstrap.getInstance(), null);
    }

    @After
    public void putBack() throws Exception {
        for (Map.Entry<Field, Object> entry : saved.entrySet()) {
            entry.getKey().set(GuestProcessBootstrap.getInstance(), entry.getValue());
        }
    }

    /** A stub process start attaches the real GProcessClient, handed out by the slot's GuestN, with the slot's
     *  GuestProcessInfo. */
    @Test
    public void stubProcessAttachesRealProcessClient() throws Exception {
        ProcessRecordG record = GProcessSupervisorProvider.startProcessLocked(pkg, pkg, 0);
        assertSame(GProcessClient.getInstance(), record.getClient());
        GuestProcessInfo info = GProcessClient.getInstance().getProcessInfo();
        assertEquals(pkg, info.packageName);
        assertEquals(vpid, info.vpid);
        assertEquals(record.vuid, info.vuid);
        assertEquals(0, android.os.UserHandle.getUserId(info.vuid));
    }

    /** Launches the guest's launcher activity and lets the process bind the guest app; returns the platform start. */
    private Intent launch() throws Exception {
        PlatformTaskManager.started = null;
        assertEquals(0, am.resolveActivityIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(pkg), 0));
        assertNull(PlatformTaskManager.started);
        shadowOf(Looper.getMainLooper()).idle();
        return PlatformTaskManager.started;
    }

    /** The parked launcher activity is started once the process has bound the guest app: as the slot's stub. */
    @Test
    public void launchStartsStubActivityOnceBound() throws Exception {
        assertEquals(TagUtils.getStubActivityClass(vpid), launch().getComponent().getClassName());
    }

    /** The first acquire of a provider whose process is not running starts the process, has it bind the guest app,
     *  and gets the provider as its own binder. */
    @Test
    public void acquireGuestProviderStartsAndBindsItsProcess() throws Exception {
        IBinder binder = am.acquireProviderClient(0, providerInfo());
        assertSame(GuestProvider.created.getIContentProvider().asBinder(), binder);
    }

    private ProviderInfo providerInfo() {
        ProviderInfo info = new ProviderInfo();
        info.packageName = pkg;
        info.name = GuestProvider.class.getName();
        info.authority = pkg;
        info.applicationInfo = new ApplicationInfo();
        return info;
    }

    /** A guest Application asking for its own provider while its process binds on the main thread, the call carried by
     *  another thread as by a binder thread on a device, is answered without waiting for that bind. */
    @Test
    public void ownProviderAskedDuringBindAnswers() throws Exception {
        boolean[] answered = new boolean[1];
        GuestApplication.created = () -> {
            Thread call = new Thread(() -> {
                try {
                    am.acquireProviderClient(android.os.Process.myPid(), providerInfo());
                    answered[0] = true;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            call.start();
            try {
                call.join(3000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        };
        try {
            GProcessSupervisorProvider.startProcessLocked(pkg, pkg, 0);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            GuestApplication.created = () -> { };
        }
        assertTrue(answered[0]);
    }

    /** A guest activity resumed, then finished and destroyed in the process: its record is DESTROYED and freed.
     *  The activity is bound to its record as HandlerCallbackProxy binds a launched stub (ActivityProxies). */
    @Test
    public void finishedActivityRecordDestroyed() throws Exception {
        Intent stub = launch();
        ActivityRecordG record = RunningData.getInstance().findActivityByUuid(new RemoteIntent(stub).uuid);
        ActivityController<Activity> guest = Robolectric.buildActivity(Activity.class).create();
        IBinder token = guest.get().getActivityToken();
        ActivityProxies.getInstance().bindActivity(stub, token, guest.get().getTaskId(), record.intent, record.info);
        guest.start().resume();
        assertEquals(ActivityRecordG.Status.CREATED, record.status);
        guest.get().finish();
        guest.pause().stop();
        assertEquals(ActivityRecordG.Status.FINISHED, record.status);
        guest.destroy();
        assertEquals(ActivityRecordG.Status.DESTROYED, record.status);
        assertFalse(am.hasActivityRecord(token));
        RunningData.getInstance().cleanUp();
        assertNull(RunningData.getInstance().findActivityByUuid(record.uuid));
    }
}
