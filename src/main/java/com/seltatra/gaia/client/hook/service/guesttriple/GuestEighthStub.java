package com.seltatra.gaia.client.hook.service.guesttriple;

import com.seltatra.gaia.client.interfaces.InvocationStub;

/**
 * Registered by InvocationStubManager with no service or method to hook, so it installs nothing
 * and reports itself not enabled.
 */
public final class GuestEighthStub implements InvocationStub {

    @Override
    public void install() {
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
