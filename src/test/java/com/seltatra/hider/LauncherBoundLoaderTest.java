/*
 * Checks that LauncherBoundLoader runs createData away from the calling thread and passes the
 * result to bindData for each launcher that is set. createData returns its own thread, so each
 * bound value shows which thread loaded it. bindData records that thread and the launcher, then
 * releases a permit the test waits on.
 */
package com.seltatra.hider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.launcher3.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LauncherBoundLoaderTest {
    @Test
    public void loadsOffTheCallerThreadAndBindsOncePerLauncher() throws Exception {
        // bindData may run off the test thread, so events is a copy-on-write list that the test
        // thread can read safely.
        List<Object> events = new CopyOnWriteArrayList<>();
        Semaphore bound = new Semaphore(0);
        LauncherBoundLoader<Thread> loader = new LauncherBoundLoader<Thread>() {
            @Override
            protected Thread createData(Context context) {
                return Thread.currentThread();
            }

            @Override
            protected void onLauncherChanged(Launcher launcher) {
            }

            @Override
            protected void bindData(Thread loadThread, Launcher launcher) {
                events.add(loadThread);
                events.add(launcher);
                bound.release();
            }
        };
        Launcher first = Robolectric.buildActivity(Launcher.class).get();
        Launcher second = Robolectric.buildActivity(Launcher.class).get();

        loader.setLauncher(first);
        loader.loadAsync(RuntimeEnvironment.getApplication());
        assertTrue(bound.tryAcquire(5, TimeUnit.SECONDS));
        Object loadThread = events.get(0);
        assertNotSame(Thread.currentThread(), loadThread);

        // Setting the same launcher again adds no events. Switching to second binds the already
        // loaded thread to it without a new load, as the expected list of four shows.
        loader.setLauncher(first);
        loader.setLauncher(second);
        assertEquals(Arrays.asList(loadThread, first, loadThread, second), events);

        // a second load is bound to the launcher already set
        loader.loadAsync(RuntimeEnvironment.getApplication());
        // Two permits are taken here: one left over from binding to second above, and one from
        // this load. This new value comes from a different thread object.
        assertTrue(bound.tryAcquire(2, 5, TimeUnit.SECONDS));
        assertEquals(6, events.size());
        assertNotSame(loadThread, events.get(4));
        assertSame(second, events.get(5));
    }
}
