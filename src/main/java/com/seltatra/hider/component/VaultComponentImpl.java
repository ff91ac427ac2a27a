/*
 * Builds one vault repository from three inputs: a map from UI id to VaultUi, a string array and a
 * VaultStore. The map holds a single entry, the DoubleCheck-cached UI from NoneVaultUiFactory
 * under the key "vault_ui_id_none". Every leaf provider and the repository provider are
 * DoubleCheck-wrapped, so one component hands out one repository, created on the first
 * provideVault call. Fields are declared in dependency order because initializers run top to
 * bottom.
 */
package com.seltatra.hider.component;

import com.seltatra.hider.vault.commons.NoneVaultUiFactory;
import com.seltatra.hider.vault.commons.StringArrayFactory;
import com.seltatra.hider.vault.commons.VaultModule;
import com.seltatra.hider.vault.commons.VaultRepository;
import com.seltatra.hider.vault.commons.VaultRepositoryFactory;
import com.seltatra.hider.vault.commons.VaultStore;
import com.seltatra.hider.vault.commons.VaultStoreFactory;
import com.seltatra.hider.vault.commons.VaultUi;

import dagger.internal.DoubleCheck;
import dagger.internal.MapFactory;
import dagger.internal.Preconditions;

import java.util.Map;

import javax.inject.Provider;

@SuppressWarnings("unused")
public final class VaultComponentImpl implements VaultComponentHolder.VaultComponent {
  private Provider<VaultUi> noneVaultUiProvider = DoubleCheck.provider(NoneVaultUiFactory.create());

  /**
   * builder(1) sizes the map for its one entry. Any UI added here needs its own provider field
   * declared above this line.
   */
  private Provider<Map<String, VaultUi>> vaultMapProvider = MapFactory.<String, VaultUi>builder(1).put("vault_ui_id_none", noneVaultUiProvider).build();

  private Provider<String[]> stringArrayProvider = DoubleCheck.provider(StringArrayFactory.create());

  private Provider<VaultStore> vaultStoreProvider = DoubleCheck.provider(VaultStoreFactory.create());

  private Provider<VaultRepository> vaultRepositoryProvider = DoubleCheck.provider(VaultRepositoryFactory.create(vaultMapProvider, stringArrayProvider, vaultStoreProvider));

  /**
   * This is the package-visible entry used by VaultComponentHolder. The byte only sets it apart
   * from the private constructor.
   */
  VaultComponentImpl(byte ignored) {
    this();
  }

  private VaultComponentImpl() {
  }

  private static VaultComponentBuilder builder() {
    return new VaultComponentBuilder((byte) 0);
  }

  private static VaultComponentHolder.VaultComponent create() {
    new VaultComponentBuilder((byte) 0);
    return new VaultComponentImpl((byte) 0);
  }

  /**
   * Reassigns every provider in the same dependency order as the fields, so the next provideVault
   * builds a new repository with new inputs.
   */
  @SuppressWarnings("unchecked")
  private void initialize() {
    this.noneVaultUiProvider = DoubleCheck.provider(NoneVaultUiFactory.create());
    this.vaultMapProvider = MapFactory.<String, VaultUi>builder(1).put("vault_ui_id_none", noneVaultUiProvider).build();
    this.stringArrayProvider = DoubleCheck.provider(StringArrayFactory.create());
    this.vaultStoreProvider = DoubleCheck.provider(VaultStoreFactory.create());
    this.vaultRepositoryProvider = DoubleCheck.provider(VaultRepositoryFactory.create(vaultMapProvider, stringArrayProvider, vaultStoreProvider));
  }

  @Override
  public final VaultRepository provideVault() {
    return vaultRepositoryProvider.get();
  }

  public static final class VaultComponentBuilder {
    VaultComponentBuilder(byte ignored) {
      this();
    }

    private VaultComponentBuilder() {
    }

    private static VaultComponentHolder.VaultComponent build() {
      return new VaultComponentImpl((byte) 0);
    }

    // The module instance is not used by the component; it is only null-checked.
    @Deprecated
    private VaultComponentBuilder vaultModule(VaultModule vaultModule) {
      Preconditions.checkNotNull(vaultModule);
      return this;
    }
  }
}
