package com.seltatra.gaia.client.hook.service.guestfirst;

import com.seltatra.gaia.client.interfaces.InvocationStub;

/**
 * Registered by InvocationStubManager; the source names no service or method for it to hook, so
 * it installs nothing and reports itself not enabled.
 */
public final class GuestFirstStub implements InvocationStub {

    @Override
    public void install() {
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
