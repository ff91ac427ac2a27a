package com.seltatra.hider.vault.commons;

import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

import javax.inject.Singleton;

@Module
public final class VaultModule {
    // The UI for "no vault UI": it shows nothing.
    @Provides
    @IntoMap
    @StringKey("vault_ui_id_none")
    @Singleton
    static VaultUi provideNoneVaultUi() {
        return new VaultUi() {
        };
    }

    // The vault has no strings, so the array is empty.
    @Provides
    @Singleton
    static String[] provideStrings() {
        return new String[0];
    }
}
