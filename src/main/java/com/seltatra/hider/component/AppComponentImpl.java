/*
 * Builds the extension registry from a main and an extra implementation of each of four extension
 * kinds: cache, entry, item and tab. Each implementation's factory is wrapped in DoubleCheck, so
 * it yields one shared instance per component. SetFactory joins each main and extra pair into a
 * set provider, and the four set providers feed ExtensionRegistryFactory, whose provider is
 * DoubleCheck-wrapped too. Field initializers run top to bottom, so every set provider is declared
 * after the two providers it reads, and the registry after all four sets. The builder's module
 * methods only null-check their arguments and change nothing.
 */
package com.seltatra.hider.component;

import com.seltatra.extension.api.CacheExtension;
import com.seltatra.extension.api.EntryExtension;
import com.seltatra.extension.api.ExtensionRegistry;
import com.seltatra.extension.api.ExtensionRegistryFactory;
import com.seltatra.extension.api.TabExtension;
import com.seltatra.extension.api.item.ItemExtension;
import com.seltatra.extension.extra.ExtraCacheFactory;
import com.seltatra.extension.extra.ExtraEntryFactory;
import com.seltatra.extension.extra.ExtraExtensionModule;
import com.seltatra.extension.extra.ExtraItemFactory;
import com.seltatra.extension.extra.ExtraTabFactory;
import com.seltatra.extension.main.MainCacheFactory;
import com.seltatra.extension.main.MainEntryFactory;
import com.seltatra.extension.main.MainExtensionModule;
import com.seltatra.extension.main.MainItemFactory;
import com.seltatra.extension.main.MainTabFactory;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import dagger.internal.SetFactory;

import java.util.Set;

import javax.inject.Provider;

@SuppressWarnings("unused")
public final class AppComponentImpl implements ComponentHolder.Component {
  /**
   * DoubleCheck calls the factory at most once per component, so the registry's cache set and any
   * later get see the same main cache extension.
   */
  private Provider<CacheExtension> cacheProvider = DoubleCheck.provider(MainCacheFactory.create());

  private Provider<CacheExtension> extraCacheProvider = DoubleCheck.provider(ExtraCacheFactory.create());

  /**
   * builder(2, 0) reserves room for two single providers and no collection providers, and main is
   * added before extra. If this line moved above the two fields it reads, it would read them
   * before they are assigned, as null.
   */
  private Provider<Set<CacheExtension>> cacheProviders = SetFactory.<CacheExtension>builder(2, 0).addProvider(cacheProvider).addProvider(extraCacheProvider).build();

  private Provider<EntryExtension> entryProvider = DoubleCheck.provider(MainEntryFactory.create());

  private Provider<EntryExtension> extraEntryProvider = DoubleCheck.provider(ExtraEntryFactory.create());

  private Provider<Set<EntryExtension>> entryProviders = SetFactory.<EntryExtension>builder(2, 0).addProvider(entryProvider).addProvider(extraEntryProvider).build();

  private Provider<ItemExtension> itemProvider = DoubleCheck.provider(MainItemFactory.create());

  private Provider<ItemExtension> extraItemProvider = DoubleCheck.provider(ExtraItemFactory.create());

  private Provider<Set<ItemExtension>> itemProviders = SetFactory.<ItemExtension>builder(2, 0).addProvider(itemProvider).addProvider(extraItemProvider).build();

  private Provider<TabExtension> tabProvider = DoubleCheck.provider(MainTabFactory.create());

  private Provider<TabExtension> extraTabProvider = DoubleCheck.provider(ExtraTabFactory.create());

  private Provider<Set<TabExtension>> tabProviders = SetFactory.<TabExtension>builder(2, 0).addProvider(tabProvider).addProvider(extraTabProvider).build();

  /**
   * Moving this above any of the four set fields would pass that set in before it is assigned. The
   * registry is created on the first get, not when the component is built.
   */
  private Provider<ExtensionRegistry> extensionRegistryProvider = DoubleCheck.provider(ExtensionRegistryFactory.create(cacheProviders, entryProviders, itemProviders, tabProviders));

  /**
   * This is the only package-visible constructor, and ComponentHolder uses it. The byte is ignored
   * and only sets it apart from the private no-argument constructor.
   */
  AppComponentImpl(byte ignored) {
    this();
  }

  private AppComponentImpl() {
  }

  private static AppComponentBuilder builder() {
    return new AppComponentBuilder((byte) 0);
  }

  /**
   * The builder made here is discarded. Each call returns a separate component with its own
   * registry, unlike the single shared one in ComponentHolder.
   */
  private static ComponentHolder.Component create() {
    new AppComponentBuilder((byte) 0);
    return new AppComponentImpl((byte) 0);
  }

  /**
   * This repeats the field initializers. Calling it replaces every provider, so the next
   * provideExtensionRegistry builds a fresh registry and fresh extensions.
   */
  @SuppressWarnings("unchecked")
  private void initialize() {
    this.cacheProvider = DoubleCheck.provider(MainCacheFactory.create());
    this.extraCacheProvider = DoubleCheck.provider(ExtraCacheFactory.create());
    // Each set is rebuilt after its two providers are reassigned, so it wraps the new providers
    // rather than the old ones. The registry line comes last for the same reason.
    this.cacheProviders = SetFactory.<CacheExtension>builder(2, 0).addProvider(cacheProvider).addProvider(extraCacheProvider).build();
    this.entryProvider = DoubleCheck.provider(MainEntryFactory.create());
    this.extraEntryProvider = DoubleCheck.provider(ExtraEntryFactory.create());
    this.entryProviders = SetFactory.<EntryExtension>builder(2, 0).addProvider(entryProvider).addProvider(extraEntryProvider).build();
    this.itemProvider = DoubleCheck.provider(MainItemFactory.create());
    this.extraItemProvider = DoubleCheck.provider(ExtraItemFactory.create());
    this.itemProviders = SetFactory.<ItemExtension>builder(2, 0).addProvider(itemProvider).addProvider(extraItemProvider).build();
    this.tabProvider = DoubleCheck.provider(MainTabFactory.create());
    this.extraTabProvider = DoubleCheck.provider(ExtraTabFactory.create());
    this.tabProviders = SetFactory.<TabExtension>builder(2, 0).addProvider(tabProvider).addProvider(extraTabProvider).build();
    this.extensionRegistryProvider = DoubleCheck.provider(ExtensionRegistryFactory.create(cacheProviders, entryProviders, itemProviders, tabProviders));
  }

  @Override
  public final ExtensionRegistry provideExtensionRegistry() {
    // Returns the same registry on every call for this component instance, because
    // extensionRegistryProvider is DoubleCheck-wrapped.
    return extensionRegistryProvider.get();
  }

  public static final class AppComponentBuilder {
    AppComponentBuilder(byte ignored) {
      this();
    }

    private AppComponentBuilder() {
    }

    /**
     * Ignores any module passed to the setters below, because the component keeps no module state.
     */
    private static ComponentHolder.Component build() {
      return new AppComponentImpl((byte) 0);
    }

    // The module instance is not used by the component; it is only null-checked.
    @Deprecated
    private AppComponentBuilder mainExtensionModule(MainExtensionModule mainExtensionModule) {
      // Dagger's Preconditions.checkNotNull throws NullPointerException for a null module.
      Preconditions.checkNotNull(mainExtensionModule);
      return this;
    }

    // The module instance is not used by the component; it is only null-checked.
    @Deprecated
    private AppComponentBuilder extraExtensionModule(ExtraExtensionModule extraExtensionModule) {
      Preconditions.checkNotNull(extraExtensionModule);
      return this;
    }
  }
}
