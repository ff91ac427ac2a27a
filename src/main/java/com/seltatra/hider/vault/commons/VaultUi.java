/*
 * Declares an empty interface that code can implement or use as a type.
 */
package com.seltatra.hider.vault.commons;

public interface VaultUi {
}
