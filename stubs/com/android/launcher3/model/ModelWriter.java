// A small stand-in for the launcher's ModelWriter: it gives an item its place and records it in the
// model, in place of the launcher's database.
package com.android.launcher3.model;

import com.android.launcher3.ItemInfo;
import com.android.launcher3.LauncherModel;

public class ModelWriter {
    public void addOrMoveItemInDatabase(ItemInfo item, int container, int screenId, int cellX, int cellY) {
        item.container = container;
        item.screenId = screenId;
        item.cellX = cellX;
        item.cellY = cellY;
        if (!LauncherModel.sBgDataModel.itemsIdMap.contains(item)) {
            LauncherModel.sBgDataModel.itemsIdMap.add(item);
        }
    }
}
