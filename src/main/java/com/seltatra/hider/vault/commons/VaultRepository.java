package com.seltatra.hider.vault.commons;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The vault: its UIs by id, its strings and its store.
 */
@Singleton
public class VaultRepository implements Vault {
    final Map<String, VaultUi> uis;
    final String[] strings;
    final VaultStore store;

    @Inject
    public VaultRepository(Map<String, VaultUi> uis, String[] strings, VaultStore store) {
        this.uis = uis;
        this.strings = strings;
        this.store = store;
    }
}
