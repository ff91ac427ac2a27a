/*
 * Checks the process supervisor provider: a resolver call with the init method returns a
 * supervisor binder, and the named services and a token are reached through it. The static helpers
 * reach the same supervisor. A second test checks that killing an unknown pid and asking about an
 * unknown app fail quietly, and that no stub slot is found for an app that is not installed.
 */
package com.seltatra.gaia.server;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GProcessSupervisorProviderTest {

    @Before
    public void startSupervisor() {
        // Registers the provider under its authority so resolver calls in each test reach it.
        Robolectric.setupContentProvider(GProcessSupervisorProvider.class, GProcessSupervisorProvider.AUTHORITY);
    }

    /** The provider registers the services and hands out the supervisor binder. */
    @Test
    public void checkInitHandsOutServices() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Bundle reply = resolver.call(GProcessSupervisorProvider.AUTHORITY, GProcessSupervisorProvider.CHECK_INIT_METHOD, null, null);
        // The reply carries the supervisor binder under this key.
        IBinder binder = reply.getBinder("GaiaKey@_supervisor_binder_");
        ProcessSupervisor supervisor = ProcessSupervisor.Stub.asInterface(binder);
        assertTrue(ServiceStubs.UserManagerStub.asInterface(supervisor.getService("user")).hasUser(0));
        assertNotNull(supervisor.getService("app"));
        assertNotNull(supervisor.getService("activity"));
        assertNull(supervisor.getService("no-such-service"));
        assertNotNull(supervisor.getToken());
        // Any other method name gets a non-null, empty bundle; a null reply would throw here
        // rather than fail the assertion.
        assertTrue(resolver.call(GProcessSupervisorProvider.AUTHORITY, "other", null, null).isEmpty());

        ProcessSupervisor viaHelper = GProcessSupervisorProvider.getSupervisorBinder();
        // Equal tokens show the static helper reaches the same supervisor as the resolver call.
        assertEquals(supervisor.getToken(), viaHelper.getToken());
    }

    /** An unknown pid is killed directly; an app not installed gets no stub. */
    @Test
    public void killUnknownPidAndNoStubForUnknownApp() throws Exception {
        // A pid the supervisor has no record of must not make killProcess throw.
        GProcessSupervisorProvider.getSupervisorBinder().killProcess(999999);
        assertFalse(GProcessSupervisorProvider.getSupervisorBinder().isProcessRunning(10999, "no.such.app"));

        ActivityInfo info = new ActivityInfo();
        info.packageName = "no.such.app";
        info.processName = "no.such.app";
        // -1 is the no-slot answer for a package that is not installed.
        assertEquals(-1, GProcessSupervisorProvider.findFreeStubVpid(info, 0));
    }
}
