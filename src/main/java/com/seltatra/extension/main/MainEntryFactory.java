/*
 * Factory whose get() calls MainExtensionModule.provideEntry, so each call returns a new entry
 * extension.
 */
package com.seltatra.extension.main;

import com.seltatra.extension.api.EntryExtension;

import dagger.internal.Factory;

public final class MainEntryFactory {
    public static Factory<EntryExtension> create() {
        return MainExtensionModule::provideEntry;
    }
}
