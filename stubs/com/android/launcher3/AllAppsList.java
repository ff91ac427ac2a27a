// A small stand-in for the launcher's AllAppsList: the installed apps, looked up by package and user.
package com.android.launcher3;

import android.content.pm.ApplicationInfo;
import android.os.UserHandle;

import java.util.List;

public class AllAppsList {
    private final List<ApplicationInfo> apps;

    AllAppsList(List<ApplicationInfo> apps) {
        this.apps = apps;
    }

    public ApplicationInfo findAppInfo(String packageName, UserHandle user) {
        for (ApplicationInfo app : apps) {
            if (app.packageName.equals(packageName) && UserHandle.getUserHandleForUid(app.uid).equals(user)) {
                return app;
            }
        }
        return null;
    }
}
