package com.seltatra.hider;

import android.content.Context;

import com.android.launcher3.Launcher;

/**
 * A launcher module: it loads its data from a Context, and binds it to the Launcher it is given.
 */
public interface LauncherAttachable {
    void loadAsync(Context context);

    void setLauncher(Launcher launcher);
}
