/*
 * Keeps one vault component for the process and returns the repository it provides.
 * getVaultComponent uses double-checked locking on the class over a volatile field, so concurrent
 * first callers create one VaultComponentImpl and later calls skip the lock. isSupported always
 * returns true.
 */
package com.seltatra.hider.component;

import com.seltatra.hider.vault.commons.Vault;
import com.seltatra.hider.vault.commons.VaultModule;
import com.seltatra.hider.vault.commons.VaultRepository;

import javax.inject.Singleton;

public class VaultComponentHolder {
    public static Vault getVaultComponent() {
        if (VaultComponentHolder.instance == null) {
            synchronized (VaultComponentHolder.class) {
                if (VaultComponentHolder.instance == null) {
                    VaultComponentHolder.instance = new VaultComponentImpl((byte) 0);
                }
            }
        }
        return VaultComponentHolder.instance.provideVault();
    }

    public static boolean isSupported() {
        return true;
    }

    private static volatile VaultComponent instance;

    @dagger.Component(modules = {VaultModule.class})
    @Singleton
    interface VaultComponent {

        @Singleton
        VaultRepository provideVault();

    }
}
