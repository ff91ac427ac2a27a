package com.seltatra.gaia.client.hook.proxy;

/**
 * A hook whose subclass names its method through getMethodName.
 */
public abstract class NamedMethodHook extends MethodHook {

    protected NamedMethodHook() {
    }

    @Override
    public abstract String getMethodName();
}
