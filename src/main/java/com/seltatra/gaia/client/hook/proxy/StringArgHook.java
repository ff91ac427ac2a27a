/*
 * Before the hooked call runs, overwrites the String argument at index 1 with the host package
 * name, then defers to the base beforeInvoke.
 */
package com.seltatra.gaia.client.hook.proxy;

import com.seltatra.gaia.client.ClientContext;

import java.lang.reflect.Method;

/**
 * Hook used to replace a String argument.
 */
public final class StringArgHook extends MethodHook {

    private int argIndex = 1;

    public StringArgHook(String name) {
        super(name);
    }

    @Override
    public final boolean beforeInvoke(Object receiver, Method method, Object... args) {
        if (args != null) {
            // A negative index would count from the end: with three args, -1 gives 2. Out-of-range
            // or non-String slots are left untouched.
            int idx = argIndex < 0 ? (argIndex + args.length) : argIndex;
            if (idx >= 0 && idx < args.length && args[idx] instanceof String) {
                args[idx] = ClientContext.get().getHostPackageName();
            }
        }
        return super.beforeInvoke(receiver, method, args);
    }
}
