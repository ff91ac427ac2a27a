/*
 * Builds a launcher shortcut for a dual module, addressing it by module id and tag and labelling
 * it with the app's name.
 */
package com.seltatra.hider.util;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.android.launcher3.Launcher;
import com.android.launcher3.ShortcutInfo;
import com.seltatra.hider.modules.SeduceImportModule;

public final class ShortcutFactory {
    /**
     * The shortcut's component is (module id, tag), so the launcher tells it from the app's own icon
     * by ComponentNames.ofModule.
     */
    public static ShortcutInfo create(Launcher launcher, SeduceImportModule mod, String tag) {
        ShortcutInfo info = new ShortcutInfo();
        info.intent = new Intent(Intent.ACTION_MAIN)
                .setComponent(new ComponentName(ComponentNames.ofModule(mod.getModuleId()), tag));
        PackageManager pm = launcher.getPackageManager();
        try {
            // The label comes from the installed app through the launcher's package manager; if
            // the package is not installed, the raw package name is used instead.
            info.title = pm.getApplicationLabel(pm.getApplicationInfo(mod.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            info.title = mod.getPackageName();
        }
        return info;
    }
}
