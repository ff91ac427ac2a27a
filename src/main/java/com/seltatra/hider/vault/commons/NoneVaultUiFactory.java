/*
 * Supplies VaultModule's empty vault UI through a Dagger factory.
 */
package com.seltatra.hider.vault.commons;

import dagger.internal.Factory;

public final class NoneVaultUiFactory {
    public static Factory<VaultUi> create() {
        return VaultModule::provideNoneVaultUi;
    }
}
