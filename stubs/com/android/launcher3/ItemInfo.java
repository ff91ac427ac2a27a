// A small stand-in for the launcher's ItemInfo: an item's place on the home screen and the package
// of the component it starts.
package com.android.launcher3;

import android.content.ComponentName;
import android.content.Intent;

public class ItemInfo {
    public int container = LauncherSettings.Favorites.CONTAINER_DESKTOP;
    public int screenId;
    public int cellX;
    public int cellY;
    public CharSequence title;

    public Intent getIntent() {
        return null;
    }

    public String getPackageNameInComponent() {
        Intent intent = getIntent();
        ComponentName component = intent == null ? null : intent.getComponent();
        return component == null ? null : component.getPackageName();
    }
}
