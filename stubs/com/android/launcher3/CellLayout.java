// A small stand-in for the launcher's CellLayout: a grid of cells, each holding at most one view.
package com.android.launcher3;

import android.view.View;

public class CellLayout {
    private final View[][] cells;

    public CellLayout(int countX, int countY) {
        cells = new View[countX][countY];
    }

    public int getCountX() {
        return cells.length;
    }

    public int getCountY() {
        return cells[0].length;
    }

    public boolean isOccupied(int x, int y) {
        return cells[x][y] != null;
    }

    void addViewToCell(View child, int x, int y) {
        cells[x][y] = child;
    }
}
