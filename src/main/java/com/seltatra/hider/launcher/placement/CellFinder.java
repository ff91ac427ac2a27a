package com.seltatra.hider.launcher.placement;

/**
 * Walks free cells; after findNextCell returns true, the fields name the cell it found.
 */
public abstract class CellFinder {
    protected int screenId;
    protected int cellX;
    protected int cellY;

    public abstract boolean findNextCell();
}
