// A small stand-in for the launcher's LauncherModel: the process-wide items on the home screen and
// the list of apps installed for the launcher.
package com.android.launcher3;

import android.content.Context;

import com.android.launcher3.model.BgDataModel;

public class LauncherModel {
    public static final BgDataModel sBgDataModel = new BgDataModel();

    private final AllAppsList allAppsList;

    LauncherModel(Context context) {
        allAppsList = new AllAppsList(context.getPackageManager().getInstalledApplications(0));
    }

    public AllAppsList getAllAppsList() {
        return allAppsList;
    }
}
