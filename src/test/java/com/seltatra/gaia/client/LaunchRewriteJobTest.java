package com.seltatra.gaia.client;

import static org.junit.Assert.*;

import android.app.servertransaction.ClientTransaction;
import android.app.servertransaction.LaunchActivityItem;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.client.hook.activity.HandlerCallbackProxy;
import com.seltatra.gaia.naked.compat.android.app.ActivityThreadCompat2;
import com.seltatra.gaia.remote.AppProceedInfo;
import com.seltatra.gaia.server.AppManagerAidl;
import com.seltatra.gaia.server.GProcessSupervisorProvider;
import com.seltatra.gaia.server.am.ActivityRecordG;
import com.seltatra.gaia.server.am.GuestProcessJobsTest;
import com.seltatra.gaia.server.am.ProcessRecordG;
import com.seltatra.gaia.server.am.RunningData;
import com.seltatra.gaia.server.ipc.ActivityManagerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LaunchRewriteJobTest {
    /** A launch transaction for the stub intent the activity manager parked is rewritten to the guest activity,
     *  and the record of its uuid gets the transaction's token. */
    @Test
    public void stubLaunchRewrittenAndRecorded() throws Exception {
        Robolectric.setupContentProvider(GProcessSupervisorProvider.class, GProcessSupervisorProvider.PROVIDER_CLASS_NAME);
        GuestProcessJobsTest.FakeStubProvider stub = Robolectric.setupContentProvider(GuestProcessJobsTest.FakeStubProvider.class);
        for (int vpid = 0; vpid < 64; vpid++) {
            ShadowContentResolver.registerProviderInternal(TagUtils.getStubAuthority(vpid), stub);
        }
        String pkg = install();
        assertEquals(0, ActivityManagerStub.asInterface(GProcessClient.getInstance().getService("activity"))
                .resolveActivityIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), 0));
        ActivityRecordG record = null;
        for (ProcessRecordG p : RunningData.getInstance().getProcessList(true)) {
            if (p.packageName.equals(pkg)) record = p.pendingActivity;
        }

        IBinder token = new Binder();
        Constructor<LaunchActivityItem> ctor = LaunchActivityItem.class.getDeclaredConstructor();
        ctor.setAccessible(true);
        LaunchActivityItem item = ctor.newInstance();
        set(item, "mActivityToken", token);
        set(item, "mIntent", record.stubIntent);
        set(item, "mInfo", new ActivityInfo());
        ClientTransaction transaction = ClientTransaction.obtain(null);
        transaction.addTransactionItem(item);

        HandlerCallbackProxy proxy = new HandlerCallbackProxy(null);
        proxy.prepare();
        assertFalse(proxy.handleMessage(Message.obtain(null, ActivityThreadCompat2.Util.EXECUTE_TRANSACTION, transaction)));
        Intent launched = (Intent) get(item, "mIntent");
        assertEquals(pkg + ".Main", launched.getComponent().getClassName());
        assertEquals(pkg + ".Main", ((ActivityInfo) get(item, "mInfo")).name);
        assertSame(token, record.token);
        assertEquals(ActivityRecordG.Status.CREATING, record.status);
    }

    private static void set(Object o, String name, Object value) throws Exception {
        Field f = LaunchActivityItem.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    private static Object get(Object o, String name) throws Exception {
        Field f = LaunchActivityItem.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static String install() throws Exception {
        String pkg = "test.launch.a" + System.nanoTime();
        File dir = Files.createTempDirectory("apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + pkg + "\" android:versionCode=\"1\"><application><activity android:name=\".Main\"><intent-filter>"
                + "<action android:name=\"android.intent.action.MAIN\"/><category android:name=\"android.intent.category.LAUNCHER\"/>"
                + "</intent-filter></activity></application></manifest>").getBytes());
        File out = new File(dir, "app.apk");
        run(dir, "aapt", "package", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", out.getPath());
        Files.write(new File(dir, "classes.dex").toPath(), "dex\n035\0".getBytes());
        run(dir, "aapt", "add", out.getPath(), "classes.dex");
        AppProceedInfo info = AppManagerAidl.AppManagerStub.asInterface(GProcessClient.getInstance().getService("app"))
                .installApk(out.getPath(), 0);
        assertEquals(info.msg, AppProceedInfo.Code.SUCCESS, info.code);
        return pkg;
    }

    private static void run(File dir, String... cmd) throws Exception {
        assertEquals(0, new ProcessBuilder(cmd).directory(dir).inheritIO().start().waitFor());
    }
}
