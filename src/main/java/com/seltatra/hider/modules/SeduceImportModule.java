package com.seltatra.hider.modules;

import android.content.Context;

/**
 * A "dual" copy of one app, run in the container next to the installed one.
 */
public class SeduceImportModule {
    private final String packageName;

    public SeduceImportModule(Context context, String packageName) {
        this.packageName = packageName;
    }

    public String getModuleId() {
        return packageName + ":dual";
    }

    public String getPackageName() {
        return packageName;
    }
}
