/*
 * Checks that VaultComponentHolder returns the same VaultRepository on repeated calls. That
 * repository holds a single UI keyed by vault_ui_id_none and has non-null strings and store.
 */
package com.seltatra.hider.vault.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.seltatra.hider.component.VaultComponentHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class VaultRepositoryTest {
    @Test
    public void componentGivesOneVaultBuiltFromItsBindings() {
        // The cast throws ClassCastException if the component is not a VaultRepository.
        VaultRepository vault = (VaultRepository) VaultComponentHolder.getVaultComponent();
        assertSame(vault, VaultComponentHolder.getVaultComponent());
        assertEquals(Collections.singleton("vault_ui_id_none"), vault.uis.keySet());
        assertNotNull(vault.strings);
        assertNotNull(vault.store);
    }
}
