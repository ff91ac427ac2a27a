package com.seltatra.gaia.client.hook.proxy;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * A named hook that runs its argument replacers, in the order added, before the original call.
 */
public abstract class MethodProxy extends NamedMethodHook {

    private final List<ArgReplacer> argReplacers = new ArrayList<>();

    protected MethodProxy() {
    }

    protected final void addArgReplacer(ArgReplacer replacer) {
        argReplacers.add(replacer);
    }

    @Override
    public boolean beforeInvoke(Object receiver, Method method, Object... args) {
        for (ArgReplacer replacer : argReplacers) {
            replacer.replace(args);
        }
        return super.beforeInvoke(receiver, method, args);
    }
}
