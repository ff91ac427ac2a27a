/*
 * Factory whose get() calls ExtraExtensionModule.provideCache, so each call returns a new cache
 * extension.
 */
package com.seltatra.extension.extra;

import com.seltatra.extension.api.CacheExtension;

import dagger.internal.Factory;

public final class ExtraCacheFactory {
    public static Factory<CacheExtension> create() {
        return ExtraExtensionModule::provideCache;
    }
}
