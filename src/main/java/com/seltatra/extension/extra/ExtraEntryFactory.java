/*
 * Factory whose get() calls ExtraExtensionModule.provideEntry, so each call returns a new entry
 * extension.
 */
package com.seltatra.extension.extra;

import com.seltatra.extension.api.EntryExtension;

import dagger.internal.Factory;

public final class ExtraEntryFactory {
    public static Factory<EntryExtension> create() {
        return ExtraExtensionModule::provideEntry;
    }
}
