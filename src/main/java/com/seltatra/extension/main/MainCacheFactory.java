/*
 * Factory whose get() calls MainExtensionModule.provideCache, so each call returns a new cache
 * extension.
 */
package com.seltatra.extension.main;

import com.seltatra.extension.api.CacheExtension;

import dagger.internal.Factory;

public final class MainCacheFactory {
    public static Factory<CacheExtension> create() {
        return MainExtensionModule::provideCache;
    }
}
