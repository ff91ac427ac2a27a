/*
 * Builds a launch transaction by hand for the stub intent that resolveActivityIntent parked on a
 * guest process. It hands the transaction to HandlerCallbackProxy as an EXECUTE_TRANSACTION
 * message and checks that the item now names the guest activity. The order matters: the pending
 * record must exist before the message is handled, since the proxy finds it through the stub
 * intent. Afterwards the record holds the transaction's token and the CREATING status.
 */
package com.seltatra.gaia.client;

import static org.junit.Assert.*;

import android.app.servertransaction.ClientTransaction;
import android.app.servertransaction.LaunchActivityItem;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;

import com.seltatra.gaia.client.hook.activity.HandlerCallbackProxy;
import com.seltatra.gaia.naked.compat.android.app.ActivityThreadCompat2;
import com.seltatra.gaia.server.am.ActivityRecordG;
import com.seltatra.gaia.server.am.GuestAppFixture;
import com.seltatra.gaia.server.am.ProcessRecordG;
import com.seltatra.gaia.server.am.RunningData;
import com.seltatra.gaia.server.ipc.ActivityManagerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LaunchRewriteJobTest {
    /** A launch transaction for the stub intent the activity manager parked is rewritten to the guest activity,
     *  and the record of its uuid gets the transaction's token. */
    @Test
    public void stubLaunchRewrittenAndRecorded() throws Exception {
        String pkg = "test.launch.a" + System.nanoTime();
        GuestAppFixture.install(GuestAppFixture.setUp(), pkg, "<activity android:name=\".Main\"><intent-filter>"
                + "<action android:name=\"android.intent.action.MAIN\"/><category android:name=\"android.intent.category.LAUNCHER\"/>"
                + "</intent-filter></activity>");
        // Code 0 means the launcher activity was resolved and a pending record was parked on the
        // package's process.
        assertEquals(0, ActivityManagerStub.asInterface(GProcessClient.getInstance().getService("activity"))
                .resolveActivityIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), 0));
        ActivityRecordG record = null;
        // The last process of the package in the list provides the record; it stays null if none
        // matched.
        for (ProcessRecordG p : RunningData.getInstance().getProcessList(true)) {
            if (p.packageName.equals(pkg)) record = p.pendingActivity;
        }

        IBinder token = new Binder();
        // LaunchActivityItem has no public constructor, so one is made by reflection and its
        // fields are set directly.
        Constructor<LaunchActivityItem> ctor = LaunchActivityItem.class.getDeclaredConstructor();
        ctor.setAccessible(true);
        LaunchActivityItem item = ctor.newInstance();
        set(item, "mActivityToken", token);
        set(item, "mIntent", record.stubIntent);
        set(item, "mInfo", new ActivityInfo());
        // A transaction with a null client is enough here, because the proxy only reads the items
        // it carries.
        ClientTransaction transaction = ClientTransaction.obtain(null);
        transaction.addTransactionItem(item);

        // The proxy gets no wrapped callback; prepare must run before handleMessage.
        HandlerCallbackProxy proxy = new HandlerCallbackProxy(null);
        proxy.prepare();
        // false means the message is not consumed, so the activity thread's handler still runs the
        // rewritten transaction.
        assertFalse(proxy.handleMessage(Message.obtain(null, ActivityThreadCompat2.Util.EXECUTE_TRANSACTION, transaction)));
        Intent launched = (Intent) get(item, "mIntent");
        assertEquals(pkg + ".Main", launched.getComponent().getClassName());
        assertEquals(pkg + ".Main", ((ActivityInfo) get(item, "mInfo")).name);
        assertSame(token, record.token);
        assertEquals(ActivityRecordG.Status.CREATING, record.status);
    }

    /**
     * This helper reads only declared fields of LaunchActivityItem, so it fails for any field name
     * that class lacks.
     */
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
}
