// A small stand-in for the launcher's BgDataModel: the items the launcher has stored.
package com.android.launcher3.model;

import com.android.launcher3.ItemInfo;

import java.util.ArrayList;
import java.util.List;

public class BgDataModel {
    public final List<ItemInfo> itemsIdMap = new ArrayList<>();
}
