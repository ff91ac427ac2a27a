/*
 * A store with no state, created by Dagger through its empty constructor.
 */
package com.seltatra.hider.vault.commons;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class VaultStore {
    @Inject
    public VaultStore() {
    }
}
