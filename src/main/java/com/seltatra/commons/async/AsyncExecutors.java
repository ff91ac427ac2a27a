/*
 * Process-wide pair of executors reached through get(): a cached pool that grows with demand for
 * background work and a fixed pool for file work. Both pools take their threads from
 * daemonThreads.
 */
package com.seltatra.commons.async;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared executors: one for background work such as service start-up, one for file work.
 */
public final class AsyncExecutors {

    private static final int IO_THREADS = 4;

    private static final AsyncExecutors INSTANCE = new AsyncExecutors();

    private final ExecutorService background = Executors.newCachedThreadPool(daemonThreads("gaia-bg-"));
    /**
     * Holds at most IO_THREADS (4) threads, so further file tasks wait in the pool's queue until
     * one of them is free.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(IO_THREADS, daemonThreads("gaia-io-"));

    private AsyncExecutors() {
    }

    public static AsyncExecutors get() {
        return INSTANCE;
    }

    public Executor getBackgroundExecutor() {
        return background;
    }

    public Executor io() {
        return io;
    }

    // Daemon threads, so idle pools never keep the process alive.
    private static ThreadFactory daemonThreads(final String prefix) {
        // One counter per factory, so each pool numbers its own threads from 1, as in gaia-io-1 to
        // gaia-io-4.
        final AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, prefix + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
