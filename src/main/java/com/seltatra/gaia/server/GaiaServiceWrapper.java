/*
 * Guards a one-time init task with a synchronized flag and a latch. Whichever of publish() or
 * ensureInitialized() takes the flag first runs the task, publish() on a new thread and
 * ensureInitialized() on the caller's own thread.
 */
package com.seltatra.gaia.server;

import android.os.IBinder;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.helper.utils.Logger;

import java.util.concurrent.CountDownLatch;

/**
 * A service whose init task runs once, on the first publish() or ensureInitialized(); callers of
 * ensureInitialized() wait until it has finished.
 */
public class GaiaServiceWrapper extends ServiceBinder {
    private static final String LOG_TAG = TagUtils.getTag(GaiaServiceWrapper.class);

    /** The init task; it may throw, and its failure is logged. */
    public interface InitTask {
        void run() throws Exception;
    }

    private final InitTask initTask;
    private final CountDownLatch done = new CountDownLatch(1);
    private boolean started;

    public GaiaServiceWrapper(String name, IBinder binder, InitTask initTask) {
        super(name, binder);
        this.initTask = initTask;
    }

    /**
     * Returns true to exactly one caller over the object's life, since the flag is never reset.
     */
    private boolean claim() {
        synchronized (this) {
            if (started) {
                return false;
            }
            started = true;
            return true;
        }
    }

    private void runInit() {
        try {
            if (initTask != null) {
                initTask.run();
            }
        } catch (Throwable e) {
            Logger.warn(LOG_TAG, "init of " + name + " failed", e);
        } finally {
            // Counting down in finally releases waiters even when the task throws or initTask is
            // null.
            done.countDown();
        }
    }

    @Override
    public void publish() {
        if (claim()) {
            new Thread(this::runInit, "init-" + name).start();
        }
    }

    @Override
    public void ensureInitialized() {
        if (claim()) {
            runInit();
            return;
        }
        try {
            done.await();
        } catch (InterruptedException e) {
            // An interrupted wait returns before init has finished, with the interrupt flag
            // restored for the caller.
            Thread.currentThread().interrupt();
        }
    }
}
