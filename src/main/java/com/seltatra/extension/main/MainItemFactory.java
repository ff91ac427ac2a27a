/*
 * Factory whose get() calls MainExtensionModule.provideItem, so each call returns a new item
 * extension.
 */
package com.seltatra.extension.main;

import com.seltatra.extension.api.item.ItemExtension;

import dagger.internal.Factory;

public final class MainItemFactory {
    public static Factory<ItemExtension> create() {
        return MainExtensionModule::provideItem;
    }
}
