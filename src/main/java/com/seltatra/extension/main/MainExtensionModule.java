/*
 * Dagger module contributing one empty instance per extension marker type into the sets
 * ExtensionRegistry receives, alongside those from ExtraExtensionModule. Within a component,
 * @Singleton keeps one instance per method. The Main*Factory classes bypass that scope and get a
 * new object on each call.
 */
package com.seltatra.extension.main;

import com.seltatra.extension.api.CacheExtension;
import com.seltatra.extension.api.EntryExtension;
import com.seltatra.extension.api.TabExtension;
import com.seltatra.extension.api.item.ItemExtension;

import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoSet;

import javax.inject.Singleton;

/**
 * The Main extension of each type.
 */
@Module
public final class MainExtensionModule {
    @Provides
    @IntoSet
    @Singleton
    static CacheExtension provideCache() {
        return new CacheExtension() {
        };
    }

    @Provides
    @IntoSet
    @Singleton
    static EntryExtension provideEntry() {
        return new EntryExtension() {
        };
    }

    @Provides
    @IntoSet
    @Singleton
    static ItemExtension provideItem() {
        return new ItemExtension() {
        };
    }

    @Provides
    @IntoSet
    @Singleton
    static TabExtension provideTab() {
        return new TabExtension() {
        };
    }
}
