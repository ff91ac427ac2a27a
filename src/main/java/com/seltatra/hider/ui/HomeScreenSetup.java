package com.seltatra.hider.ui;

import android.content.Context;

import com.android.launcher3.Launcher;
import com.seltatra.hider.LauncherAttachable;

/**
 * A launcher module for the home screen's setup. It loads and binds nothing; its options only take
 * the defaults.
 */
public class HomeScreenSetup implements LauncherAttachable {
    private final Options options = new Options();

    public Options getOptions() {
        return options;
    }

    @Override
    public void loadAsync(Context context) {
    }

    @Override
    public void setLauncher(Launcher launcher) {
    }

    public static final class Options {
        public Options useDefaults() {
            return this;
        }

        public void apply() {
        }
    }
}
