package com.seltatra.extension.api;

/**
 * Empty marker type; ExtensionRegistry gathers its implementations as the tab extension set.
 */
public interface TabExtension {
}
