/*
 * Factory whose get() calls ExtraExtensionModule.provideItem, so each call returns a new item
 * extension.
 */
package com.seltatra.extension.extra;

import com.seltatra.extension.api.item.ItemExtension;

import dagger.internal.Factory;

public final class ExtraItemFactory {
    public static Factory<ItemExtension> create() {
        return ExtraExtensionModule::provideItem;
    }
}
