package com.seltatra.hider.launcher.placement;

import android.view.View;

import com.android.launcher3.Launcher;
import com.android.launcher3.LauncherSettings;
import com.android.launcher3.ShortcutInfo;

public final class ShortcutPlacer {
    /**
     * Stores the shortcut at the desktop cell the finder last found and shows it there.
     */
    public static void place(ShortcutInfo info, Launcher launcher, CellFinder finder) {
        int container = LauncherSettings.Favorites.CONTAINER_DESKTOP;
        launcher.getModelWriter().addOrMoveItemInDatabase(info, container, finder.screenId, finder.cellX, finder.cellY);
        View v = launcher.createShortcut(launcher.getCellLayout(container, finder.screenId), info);
        launcher.getWorkspace().addInScreen(v, info);
    }
}
