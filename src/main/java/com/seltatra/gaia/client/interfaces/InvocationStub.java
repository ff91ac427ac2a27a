/*
 * Hook contract: install applies it, and isEnabled gates ensureHook.
 */
package com.seltatra.gaia.client.interfaces;

public interface InvocationStub {
    void install();

    boolean isEnabled();
}
