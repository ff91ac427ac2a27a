package com.seltatra.gaia.client.hook.service.api26first;

import com.seltatra.gaia.client.interfaces.InvocationStub;

/**
 * Registered by InvocationStubManager with no service or method to hook, so it installs nothing
 * and reports itself not enabled.
 */
public final class Api26FirstStub implements InvocationStub {

    @Override
    public void install() {
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
