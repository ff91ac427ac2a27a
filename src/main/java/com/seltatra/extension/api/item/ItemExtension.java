package com.seltatra.extension.api.item;

/**
 * Empty marker type; ExtensionRegistry gathers its implementations as the item extension set.
 */
public interface ItemExtension {
}
