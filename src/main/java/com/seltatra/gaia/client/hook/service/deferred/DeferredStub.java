package com.seltatra.gaia.client.hook.service.deferred;

import com.seltatra.gaia.client.interfaces.InvocationStub;

/**
 * The one stub InvocationStubManager registers after an installAll pass. It has no service or method
 * to hook, so it installs nothing and reports itself not enabled.
 */
public final class DeferredStub implements InvocationStub {

    private static final DeferredStub INSTANCE = new DeferredStub();

    private DeferredStub() {
    }

    public static DeferredStub getInstance() {
        return INSTANCE;
    }

    @Override
    public void install() {
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
