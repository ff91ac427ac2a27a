// A small stand-in for the launcher's Workspace: its desktop screens, and adding an item's view to
// the cell of its container.
package com.android.launcher3;

import android.view.View;

public class Workspace {
    private final Launcher launcher;
    private final CellLayout[] screens;

    Workspace(Launcher launcher, int screenCount, int countX, int countY) {
        this.launcher = launcher;
        screens = new CellLayout[screenCount];
        for (int i = 0; i < screenCount; i++) {
            screens[i] = new CellLayout(countX, countY);
        }
    }

    public int getScreenCount() {
        return screens.length;
    }

    CellLayout getScreen(int screenId) {
        return screens[screenId];
    }

    public void addInScreen(View child, ItemInfo info) {
        launcher.getCellLayout(info.container, info.screenId).addViewToCell(child, info.cellX, info.cellY);
    }
}
