/*
 * Hands out app ids for guest packages and remembers them by package name; initialize forgets
 * every id and restarts the counter. allocateAppId first returns an id it already gave the
 * package. Otherwise it reuses the package setting's saved id, or takes the next unused id above
 * the highest one handed out so far.
 */
package com.seltatra.gaia.server.am;

import android.os.Process;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.server.pm.LibraryRegistry;
import com.seltatra.gaia.server.pm.PackageG;
import com.seltatra.gaia.server.pm.PackageSettingG;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives each guest package the app id its processes run under: a package keeps the id it was
 * installed with, and a new one takes the next id from FIRST_APPLICATION_UID on.
 */
public class ProcessStateTracker {

    private static final String LOG_TAG = TagUtils.getTag(ProcessStateTracker.class);

    private final Map<String, Integer> appIds = new HashMap<>();
    /**
     * Starts one below FIRST_APPLICATION_UID (10000), so the first fresh id is 10000.
     */
    private int lastAppId = Process.FIRST_APPLICATION_UID - 1;

    public synchronized void initialize() {
        appIds.clear();
        lastAppId = Process.FIRST_APPLICATION_UID - 1;
    }

    public synchronized int allocateAppId(PackageG pkg) {
        Integer known = appIds.get(pkg.packageName);
        if (known != null) {
            return known;
        }
        int appId = 0;
        PackageSettingG setting = pkg.mPackageSettingG != null ? pkg.mPackageSettingG
                : LibraryRegistry.get().getPackageSetting(pkg.packageName);
        if (setting != null && setting.appId >= Process.FIRST_APPLICATION_UID) {
            appId = setting.appId;
        }
        // Example: with lastAppId 9999 and a saved id 10005, the package gets 10005 and lastAppId
        // rises to 10005. A later package with no saved id, a saved id below 10000, or a saved id
        // already in use then gets 10006.
        if (appId == 0 || appIds.containsValue(appId)) {
            do {
                appId = ++lastAppId;
            } while (appIds.containsValue(appId));
        }
        lastAppId = Math.max(lastAppId, appId);
        appIds.put(pkg.packageName, appId);
        Logger.debug(LOG_TAG, "allocateAppId %s -> %d", pkg.packageName, appId);
        return appId;
    }
}
