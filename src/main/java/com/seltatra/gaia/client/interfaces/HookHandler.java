/*
 * Declares an availability query and a preparation step for implementers.
 */
package com.seltatra.gaia.client.interfaces;

public interface HookHandler {
    boolean isAvailable();

    void prepare();
}
