/*
 * Factory whose get() calls ExtraExtensionModule.provideTab, so each call returns a new tab
 * extension.
 */
package com.seltatra.extension.extra;

import com.seltatra.extension.api.TabExtension;

import dagger.internal.Factory;

public final class ExtraTabFactory {
    public static Factory<TabExtension> create() {
        return ExtraExtensionModule::provideTab;
    }
}
