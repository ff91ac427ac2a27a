/*
 * Passes the launcher's loadAsync and setLauncher calls on to every module registered with the
 * singleton, in order of registration.
 */
package com.seltatra.hider.launcher;

import android.content.Context;

import com.android.launcher3.Launcher;
import com.seltatra.hider.LauncherAttachable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes the launcher's lifecycle on to every registered module.
 */
public final class EventBus implements LauncherAttachable {
    private static final EventBus INSTANCE = new EventBus();

    /**
     * A copy-on-write list lets modules register while a call is being passed on; each pass sees
     * the list as it was when the pass began.
     */
    private final List<LauncherAttachable> modules = new CopyOnWriteArrayList<>();

    public static EventBus getInstance() {
        return INSTANCE;
    }

    public void register(LauncherAttachable module) {
        modules.add(module);
    }

    @Override
    public void loadAsync(Context context) {
        for (LauncherAttachable module : modules) {
            module.loadAsync(context);
        }
    }

    @Override
    public void setLauncher(Launcher launcher) {
        for (LauncherAttachable module : modules) {
            module.setLauncher(launcher);
        }
    }
}
