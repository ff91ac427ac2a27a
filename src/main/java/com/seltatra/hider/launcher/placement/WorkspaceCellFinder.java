/*
 * Scans desktop screens for unoccupied cells. screenId and next are kept as a cursor between
 * calls, so each call resumes just after the cell it last returned.
 */
package com.seltatra.hider.launcher.placement;

import com.android.launcher3.CellLayout;
import com.android.launcher3.Launcher;
import com.android.launcher3.LauncherSettings;

/**
 * Finds free desktop cells screen by screen, row by row, from where the last search stopped.
 */
public class WorkspaceCellFinder extends CellFinder {
    private final Launcher launcher;
    /**
     * Cell index within the current screen, counted row by row: on a 4-column grid, 6 is cellX 2,
     * cellY 1.
     */
    private int next;

    public WorkspaceCellFinder(Launcher launcher) {
        this.launcher = launcher;
    }

    @Override
    public boolean findNextCell() {
        for (; screenId < launcher.getWorkspace().getScreenCount(); screenId++, next = 0) {
            CellLayout screen = launcher.getCellLayout(LauncherSettings.Favorites.CONTAINER_DESKTOP, screenId);
            int countX = screen.getCountX();
            for (; next < countX * screen.getCountY(); next++) {
                if (!screen.isOccupied(next % countX, next / countX)) {
                    cellX = next % countX;
                    cellY = next / countX;
                    // Stepping past the found cell stops the next call from returning it again.
                    next++;
                    return true;
                }
            }
        }
        return false;
    }
}
