/*
 * Builds a VaultRepository from three providers, calling get on each of them every time the
 * factory builds, rather than once when the factory is created.
 */
package com.seltatra.hider.vault.commons;

import dagger.internal.Factory;

import java.util.Map;

import javax.inject.Provider;

public final class VaultRepositoryFactory {
    public static Factory<VaultRepository> create(Provider<Map<String, VaultUi>> uis,
            Provider<String[]> strings, Provider<VaultStore> store) {
        return () -> new VaultRepository(uis.get(), strings.get(), store.get());
    }
}
