/*
 * Runs the client's hook manager in a process named as a guest process and checks that hooked
 * system services rewrite or reroute guest calls. guestHooksInstalled renames the process and
 * clears ClientContext. It then registers recording proxies for alarm, location and jobscheduler
 * and installs every hook once, collecting any HOOK_FAILED log lines. Every test calls it first
 * and shares the static calls list, clearing it before its checks. The job and activity tests swap
 * GProcessClient's mSupervisor for a proxy that hands out a recording or container service binder,
 * and put the real one back in a finally block.
 */
package com.seltatra.gaia.client.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.IActivityManager;
import android.app.IAlarmManager;
import android.app.JobSchedulerImpl;
import android.app.PendingIntent;
import android.app.job.IJobScheduler;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.location.ILocationManager;
import android.os.IBinder;
import android.os.IInterface;
import android.os.WorkSource;

import com.seltatra.gaia.client.ClientContext;
import com.seltatra.gaia.client.GProcessClient;
import com.seltatra.gaia.client.GuestProcessBootstrap;
import com.seltatra.gaia.client.hook.activity.ActivityManagerHook;
import com.seltatra.gaia.client.hook.alarm.AlarmManagerHook;
import com.seltatra.gaia.client.proxy.JobServiceProxy;
import com.seltatra.gaia.client.proxy.RemoteServiceHolder;
import com.seltatra.gaia.naked.compat.android.os.ServiceManagerCompat2;
import com.seltatra.gaia.server.ProcessSupervisor;
import com.seltatra.gaia.server.ipc.IGuestActivityManager;
import com.seltatra.gaia.server.job.GaiaJobSchedulerService;
import com.seltatra.gaia.server.job.IGuestJobScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InvocationStubManagerTest {
    private static final String GUEST_PKG = "com.example.guest";
    /**
     * Static, so the recorders registered once per JVM keep writing to the same list for every
     * test; each test clears it before the calls it checks.
     */
    private static final List<Object[]> calls = new ArrayList<>();
    /**
     * Stays null until hooks are installed and doubles as the once-per-JVM guard; an empty string
     * after installation means no HOOK_FAILED line was logged.
     */
    private static String hookFailures;
    private static String host;

    /** Once per JVM: a guest process ("<pkg>:p7") whose alarm and location services record their calls. */
    public static synchronized void guestHooksInstalled() throws Exception {
        if (hookFailures != null) {
            return;
        }
        host = RuntimeEnvironment.getApplication().getPackageName();
        // The ":p7" suffix makes this JVM a guest process;
        // guestProcessInstallsHooksOnceWithoutFailure asserts ClientContext reports that.
        ShadowApplication.setProcessName(host + ":p7");
        // Clears the cached ClientContext so it is rebuilt from the new process name rather than
        // from an earlier one.
        setStatic(ClientContext.class, "instance", null);
        ShadowServiceManager.addBinderService("alarm", IAlarmManager.class, recorder(IAlarmManager.class, calls));
        ShadowServiceManager.addBinderService("location", ILocationManager.class, recorder(ILocationManager.class, calls));
        ShadowServiceManager.addBinderService("jobscheduler", IJobScheduler.class, recorder(IJobScheduler.class, calls));
        // Clears the log so that only lines written during hook installation are scanned for
        // HOOK_FAILED.
        ShadowLog.clear();
        // initHooks must come before installAll, and a second initHooks throws
        // IllegalStateException, which the first test checks.
        InvocationStubManager.getInstance().initHooks();
        InvocationStubManager.getInstance().installAll();
        StringBuilder failures = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains("HOOK_FAILED")) {
                failures.append(item.msg).append(item.throwable).append('\n');
            }
        }
        hookFailures = failures.toString();
    }

    /**
     * Builds a dynamic proxy of the interface that records the argument array of each interface
     * call and answers it with a fixed value. asBinder gets a new Binder, and Object methods are
     * answered without recording.
     */
    private static <T> T recorder(Class<T> type, List<Object[]> into) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            if (m.getName().equals("asBinder")) {
                return new Binder();
            } else if (m.getDeclaringClass() == Object.class) {
                // equals compares by identity, hashCode is 0, and anything else from Object
                // (toString) gives the interface name.
                return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? 0 : type.getName();
            }
            into.add(a);
            // Booleans answer true, ints answer 1, and everything else answers null. For example,
            // a recorded schedule returns 1, which the job tests assert, while the false from
            // setTime can only come from the hook.
            return m.getReturnType() == boolean.class ? true : m.getReturnType() == int.class ? 1 : null;
        }));
    }

    /**
     * Null target because the field is static.
     */
    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Takes the binder the service manager now holds for the name and asks it for its local
     * interface under the interface's name, which is how the tests reach the hook's proxy.
     */
    private static <T> T hooked(String service, Class<T> type) {
        IBinder binder = ServiceManagerCompat2.Util.getService(service);
        return type.cast(binder.queryLocalInterface(type.getName()));
    }

    @Test
    public void guestProcessInstallsHooksOnceWithoutFailure() throws Exception {
        guestHooksInstalled();
        assertTrue(ClientContext.get().isGuestProcess());
        assertEquals("", hookFailures);

        InvocationStubManager manager = InvocationStubManager.getInstance();
        AlarmManagerHook alarm = manager.getStub(AlarmManagerHook.class);
        IBinder proxy = alarm.getProxyBinder();
        // After installAll the service manager hands out the hook's proxy binder in place of the
        // recorder registered for "alarm".
        assertSame(proxy, ServiceManagerCompat2.Util.getService("alarm"));
        // ensureHook on a hook already installed keeps the same proxy binder, both in the hook and
        // in the service manager.
        manager.ensureHook(AlarmManagerHook.class);
        assertSame(proxy, alarm.getProxyBinder());
        assertSame(proxy, ServiceManagerCompat2.Util.getService("alarm"));

        try {
            manager.initHooks();
            fail("second initHooks");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void guestAlarmReachesServiceAsHost() throws Exception {
        guestHooksInstalled();
        IAlarmManager alarms = hooked("alarm", IAlarmManager.class);
        calls.clear();
        // Sent with the guest package first and a WorkSource at index 9; the hook must replace the
        // package with the host's and drop the WorkSource.
        alarms.set(GUEST_PKG, 0, 1000L, 0L, 0L, 0, null, null, "tag", new WorkSource(), null);
        Object[] args = calls.get(0);
        assertEquals(host, args[0]);
        assertNull(args[9]);
        // setTime and setTimeZone never reach the service.
        assertEquals(false, alarms.setTime(5L));
        alarms.setTimeZone("UTC");
        assertEquals(1, calls.size());
    }

    @Test
    public void guestLocationRequestReachesServiceAsHost() throws Exception {
        guestHooksInstalled();
        // The guest app counts as bound once the bootstrap knows its package.
        String bound = GuestProcessBootstrap.getInstance().getPackageName();
        String guest = bound != null ? bound : GUEST_PKG;
        setField(GuestProcessBootstrap.getInstance(), "mPackageName", guest);
        try {
            ILocationManager location = hooked("location", ILocationManager.class);
            calls.clear();
            location.requestGeofence(null, (PendingIntent) null, guest, "attr");
            // Index 2, the package, is rewritten to the host, while index 3, the attribution tag,
            // passes through unchanged.
            assertEquals(host, calls.get(0)[2]);
            assertEquals("attr", calls.get(0)[3]);
        } finally {
            setField(GuestProcessBootstrap.getInstance(), "mPackageName", bound);
        }
    }

    @Test
    public void guestJobGoesToContainerSchedulerNotSystem() throws Exception {
        guestHooksInstalled();
        List<Object[]> jobs = new ArrayList<>();
        Binder jobService = new Binder();
        jobService.attachInterface(recorder(IGuestJobScheduler.class, jobs), IGuestJobScheduler.class.getName());
        // Every getService call returns the recording job service and any other method returns a
        // fresh Binder, so job calls can only reach jobs.
        ProcessSupervisor supervisor = (ProcessSupervisor) Proxy.newProxyInstance(ProcessSupervisor.class.getClassLoader(),
                new Class<?>[]{ProcessSupervisor.class}, (p, m, a) -> m.getName().equals("getService") ? jobService : new Binder());
        Field field = GProcessClient.class.getDeclaredField("mSupervisor");
        field.setAccessible(true);
        Object real = field.get(GProcessClient.getInstance());
        // The supervisor is swapped on the shared GProcessClient singleton, so the finally block
        // must restore it or later tests would talk to this proxy.
        field.set(GProcessClient.getInstance(), supervisor);
        try {
            IJobScheduler scheduler = hooked("jobscheduler", IJobScheduler.class);
            calls.clear();
            JobInfo job = new JobInfo.Builder(3, new ComponentName(GUEST_PKG, "Job")).setMinimumLatency(1).build();
            assertEquals(1, scheduler.schedule("ns", job));
            // The container call takes the JobInfo first, enqueue takes the work item second and
            // cancel takes the job id 3 first; calls stays empty because nothing reached the
            // registered system scheduler.
            assertSame(job, jobs.get(0)[0]);
            JobWorkItem work = new JobWorkItem(new Intent());
            assertEquals(1, scheduler.enqueue("ns", job, work));
            assertSame(work, jobs.get(1)[1]);
            scheduler.cancel("ns", 3);
            assertEquals(3, jobs.get(2)[0]);
            assertTrue(calls.isEmpty());
        } finally {
            field.set(GProcessClient.getInstance(), real);
        }
    }

    /** The framework's own JobScheduler code, which Robolectric's shadow would answer itself. */
    @ForType(JobSchedulerImpl.class)
    interface RealJobScheduler {
        /**
         * Direct runs the framework's JobSchedulerImpl code rather than the shadow's, so the calls
         * go through the hooked IJobScheduler given to the constructor.
         */
        @Direct int schedule(JobInfo job);

        @Direct List<JobInfo> getAllPendingJobs();

        @Direct void cancelAll();
    }

    /** Makes the guest's job client fetch its container service again. */
    private static void dropCachedJobService() throws Exception {
        // Clears the remote binder cached in JobServiceProxy's holder so the next job call asks
        // the current supervisor again. It is called before the test with the new supervisor and
        // in finally so later tests do not keep the container's binder.
        Field holder = JobServiceProxy.class.getDeclaredField("holder");
        holder.setAccessible(true);
        Field remote = RemoteServiceHolder.class.getDeclaredField("remote");
        remote.setAccessible(true);
        remote.set(holder.get(JobServiceProxy.getInstance()), null);
    }

    /** API 35: JobScheduler lists and cancels through the namespace calls, which reach the container's scheduler with
     *  the guest's jobs, and never the system's. */
    @Test
    public void guestJobSchedulerListsAndCancelsOnlyGuestJobs() throws Exception {
        guestHooksInstalled();
        // Every supervisor method returns the container's own job scheduler binder, so schedule,
        // list and cancel run against its real state.
        ProcessSupervisor supervisor = (ProcessSupervisor) Proxy.newProxyInstance(ProcessSupervisor.class.getClassLoader(),
                new Class<?>[]{ProcessSupervisor.class}, (p, m, a) -> GaiaJobSchedulerService.get().getBinder());
        Field field = GProcessClient.class.getDeclaredField("mSupervisor");
        field.setAccessible(true);
        Object real = field.get(GProcessClient.getInstance());
        field.set(GProcessClient.getInstance(), supervisor);
        dropCachedJobService();
        try {
            JobSchedulerImpl impl = new JobSchedulerImpl(RuntimeEnvironment.getApplication(), hooked("jobscheduler", IJobScheduler.class));
            RealJobScheduler scheduler = reflector(RealJobScheduler.class, impl);
            calls.clear();
            JobInfo job = new JobInfo.Builder(5, new ComponentName(GUEST_PKG, "Job")).setMinimumLatency(1).build();
            assertEquals(1, scheduler.schedule(job));
            assertEquals(List.of(job), scheduler.getAllPendingJobs());
            // Jobs scheduled without a namespace are listed under the null key of the
            // all-namespaces map.
            assertEquals(List.of(job), impl.getPendingJobsInAllNamespaces().get(null));
            scheduler.cancelAll();
            assertTrue(scheduler.getAllPendingJobs().isEmpty());
            // After cancelAll the container lists nothing, and the system recorder never saw a
            // call.
            assertTrue(calls.isEmpty());
        } finally {
            field.set(GProcessClient.getInstance(), real);
            dropCachedJobService();
        }
    }

    @Test
    public void guestStartActivityReachesContainerActivityService() throws Exception {
        guestHooksInstalled();
        List<Object[]> starts = new ArrayList<>();
        Binder activityService = new Binder();
        activityService.attachInterface(recorder(IGuestActivityManager.class, starts), IGuestActivityManager.class.getName());
        // Only getService("activity") returns the recording activity service; any other call gets
        // a fresh Binder.
        ProcessSupervisor supervisor = (ProcessSupervisor) Proxy.newProxyInstance(ProcessSupervisor.class.getClassLoader(),
                new Class<?>[]{ProcessSupervisor.class}, (p, m, a) -> m.getName().equals("getService") && "activity".equals(a[0]) ? activityService : new Binder());
        Field field = GProcessClient.class.getDeclaredField("mSupervisor");
        field.setAccessible(true);
        Object real = field.get(GProcessClient.getInstance());
        field.set(GProcessClient.getInstance(), supervisor);
        try {
            // Robolectric shadows ActivityManager.getService(), so the hook's own proxy stands for the hooked slot.
            IActivityManager am = (IActivityManager) InvocationStubManager.getInstance()
                    .getStub(ActivityManagerHook.class).getHolder().getProxy();
            Intent intent = new Intent().setClassName(GUEST_PKG, "Main");
            Binder resultTo = new Binder();
            // The recorder's int answer of 1 comes back through the hook. The container call
            // receives the intent, resultTo, "who" and request code 4 as its first four arguments,
            // in that order.
            assertEquals(1, am.startActivity(null, GUEST_PKG, intent, null, resultTo, "who", 4, 0, null, null));
            assertSame(intent, starts.get(0)[0]);
            assertSame(resultTo, starts.get(0)[1]);
            assertEquals("who", starts.get(0)[2]);
            assertEquals(4, starts.get(0)[3]);
        } finally {
            field.set(GProcessClient.getInstance(), real);
        }
    }

    /**
     * Looks up the field on the target's runtime class only, so a field declared on a superclass
     * would not be found.
     */
    private static void setField(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }
}
