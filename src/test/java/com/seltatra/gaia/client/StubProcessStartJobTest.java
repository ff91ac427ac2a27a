package com.seltatra.gaia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.ContentProvider;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.remote.GuestProcessInfo;
import com.seltatra.gaia.server.AppManagerAidl;
import com.seltatra.gaia.server.GProcessSupervisorProvider;
import com.seltatra.gaia.server.am.GuestAppFixture;
import com.seltatra.gaia.server.am.ProcessRecordG;
import com.seltatra.gaia.server.am.RunningData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class StubProcessStartJobTest {

    /** A stub process starts: the slot's real GuestInitializerProvider.GuestN answers "_GAIA|_init_process_" with
     *  the real GProcessClient, which the supervisor attaches with the slot's GuestProcessInfo. Host, supervisor
     *  and guest share this JVM, so the process is named "<host>:pN" for the slot the supervisor takes next, as
     *  the platform names the process of GuestN; the cached ClientContext is put back afterwards. */
    @Test
    @SuppressWarnings("unchecked")
    public void stubProcessAttachesRealProcessClient() throws Exception {
        AppManagerAidl app = GuestAppFixture.setUp();
        String pkg = "test.pc.a" + System.nanoTime();
        GuestAppFixture.install(app, pkg, "");
        int vpid = 0;
        while (RunningData.getInstance().getProcessInfo(vpid) != null) vpid++;
        Robolectric.setupContentProvider((Class<ContentProvider>) Class.forName(
                "com.seltatra.gaia.client.stub.GuestInitializerProvider$Guest" + vpid), TagUtils.getStubAuthority(vpid));
        Field instance = ClientContext.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object saved = instance.get(null);
        ShadowApplication.setProcessName(TagUtils.getPrimaryProcName() + ":p" + vpid);
        instance.set(null, null);
        try {
            ProcessRecordG record = GProcessSupervisorProvider.startProcessLocked(pkg, pkg, 0);
            assertSame(GProcessClient.getInstance(), record.getClient());
            GuestProcessInfo info = GProcessClient.getInstance().getProcessInfo();
            assertEquals(pkg, info.packageName);
            assertEquals(vpid, info.vpid);
            assertEquals(record.vuid, info.vuid);
            assertEquals(0, android.os.UserHandle.getUserId(info.vuid));
        } finally {
            instance.set(null, saved);
        }
    }
}
