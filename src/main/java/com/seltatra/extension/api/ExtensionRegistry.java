/*
 * Injected singleton that receives one set of extensions per marker type and keeps each in a
 * package-visible field. The sets are filled by the @IntoSet providers of the extension modules.
 * getInitializer hands out a start-up callback that takes a context and a bundle.
 */
package com.seltatra.extension.api;

import android.content.Context;
import android.os.Bundle;

import com.seltatra.extension.api.item.ItemExtension;

import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Holds the extensions of each type that the modules contribute.
 */
@Singleton
public class ExtensionRegistry {
    final Set<CacheExtension> cacheExtensions;
    final Set<EntryExtension> entryExtensions;
    final Set<ItemExtension> itemExtensions;
    final Set<TabExtension> tabExtensions;

    /**
     * Dagger builds this once per component from the four multibound sets;
     * ExtensionRegistryFactory calls the same constructor by hand.
     */
    @Inject
    public ExtensionRegistry(Set<CacheExtension> cacheExtensions, Set<EntryExtension> entryExtensions,
            Set<ItemExtension> itemExtensions, Set<TabExtension> tabExtensions) {
        this.cacheExtensions = cacheExtensions;
        this.entryExtensions = entryExtensions;
        this.itemExtensions = itemExtensions;
        this.tabExtensions = tabExtensions;
    }

    // The extensions need nothing at start, so this changes nothing.
    public Initializer getInitializer() {
        return (context, args) -> {
        };
    }

    public interface Initializer {
        void initialize(Context context, Bundle args);
    }
}
