/*
 * Factory whose get() calls MainExtensionModule.provideTab, so each call returns a new tab
 * extension.
 */
package com.seltatra.extension.main;

import com.seltatra.extension.api.TabExtension;

import dagger.internal.Factory;

public final class MainTabFactory {
    public static Factory<TabExtension> create() {
        return MainExtensionModule::provideTab;
    }
}
