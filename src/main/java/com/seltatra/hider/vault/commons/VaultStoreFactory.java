/*
 * Supplies a Dagger factory whose get builds a new VaultStore each time.
 */
package com.seltatra.hider.vault.commons;

import dagger.internal.Factory;

public final class VaultStoreFactory {
    public static Factory<VaultStore> create() {
        return VaultStore::new;
    }
}
