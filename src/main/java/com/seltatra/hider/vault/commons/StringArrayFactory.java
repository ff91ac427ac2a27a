/*
 * Supplies VaultModule's empty string array through a Dagger factory.
 */
package com.seltatra.hider.vault.commons;

import dagger.internal.Factory;

public final class StringArrayFactory {
    public static Factory<String[]> create() {
        return VaultModule::provideStrings;
    }
}
