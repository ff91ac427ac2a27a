/*
 * Checks under Robolectric that ComponentHolder returns the same registry before and after it is
 * initialized with the application. It also checks that the registry holds exactly two extensions
 * in each of its four lists.
 */
package com.seltatra.extension.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.seltatra.hider.component.ComponentHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExtensionRegistryTest {
    @Test
    public void componentGivesOneRegistryOfMainAndExtraExtensions() {
        // The registry is taken before initialize runs. assertSame therefore shows that initialize
        // keeps this instance and does not build a new one.
        ExtensionRegistry registry = ComponentHolder.getComponent();
        ComponentHolder.initialize(RuntimeEnvironment.getApplication());
        assertSame(registry, ComponentHolder.getComponent());
        // Each count is fixed at two. Adding or removing an extension of any kind changes the
        // matching assertion.
        assertEquals(2, registry.cacheExtensions.size());
        assertEquals(2, registry.entryExtensions.size());
        assertEquals(2, registry.itemExtensions.size());
        assertEquals(2, registry.tabExtensions.size());
    }
}
