/*
 * Builds a new ExtensionRegistry on each get(), pulling the four extension sets from their
 * providers at that moment, so separate calls never share a registry.
 */
package com.seltatra.extension.api;

import com.seltatra.extension.api.item.ItemExtension;

import dagger.internal.Factory;

import java.util.Set;

import javax.inject.Provider;

public final class ExtensionRegistryFactory {
    public static Factory<ExtensionRegistry> create(Provider<Set<CacheExtension>> caches,
            Provider<Set<EntryExtension>> entries, Provider<Set<ItemExtension>> items,
            Provider<Set<TabExtension>> tabs) {
        return () -> new ExtensionRegistry(caches.get(), entries.get(), items.get(), tabs.get());
    }
}
