package com.seltatra.hider;

import android.content.Context;

import com.android.launcher3.Launcher;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class LauncherBoundLoader<T> implements LauncherAttachable {
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    private T data;
    private Launcher launcher;
    private boolean loaded = false;
    private boolean applied = false;

    @Override
    public final void loadAsync(final Context context) {
        // Each call starts a new thread. Concurrent loads take turns on the write lock.
        new Thread() {
            @Override
            public final void run() {
                loadData(context);
            }
        }.start();
    }

    @Override
    public final void setLauncher(Launcher launcher) {
        // Runs before the lock is taken, so it can overlap a load in progress.
        onLauncherChanged(launcher);
        Lock wr = lock.writeLock();
        wr.lock();
        try {
            // A different launcher clears applied so the loaded data is bound to it too. Passing
            // the same launcher again does nothing.
            if (this.launcher == null || this.launcher != launcher) {
                applied = false;
                this.launcher = launcher;
                applyIfReady();
            }
        } finally {
            wr.unlock();
        }
    }

    private void loadData(Context context) {
        Lock wr = lock.writeLock();
        wr.lock();
        try {
            // createData runs under the write lock, so setLauncher waits until loading ends. If it
            // throws, loaded stays false. Each load is bound again, to the launcher already set.
            loaded = false;
            applied = false;
            data = createData(context);
            loaded = true;
            applyIfReady();
        } finally {
            wr.unlock();
        }
    }

    // Binds the data once it is loaded and a launcher is set, at most once per launcher and load
    private void applyIfReady() {
        if (loaded && launcher != null && !applied) {
            applyToLauncher();
        }
    }

    private void applyToLauncher() {
        // Called with the write lock held.
        bindData(data, launcher);
        applied = true;
    }

    protected abstract T createData(final Context context);

    protected abstract void onLauncherChanged(Launcher launcher);

    protected abstract void bindData(final T data, final Launcher launcher);
}
