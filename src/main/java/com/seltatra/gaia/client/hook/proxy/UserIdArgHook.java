package com.seltatra.gaia.client.hook.proxy;

import com.seltatra.gaia.client.ClientContext;

import java.lang.reflect.Method;

/**
 * Replaces the int argument at the given index with the host user id
 * when it matches one of the client's ids.
 */
public final class UserIdArgHook extends MethodHook {

    private final int argIndex;

    public UserIdArgHook(String name, int argIndex) {
        super(name);
        this.argIndex = argIndex;
    }

    @Override
    public final boolean beforeInvoke(Object receiver, Method method, Object... args) {
        // The argument at argIndex must exist and be a non-null Integer. Otherwise the index or
        // unboxing throws before the base check.
        int argId = (Integer) args[argIndex];
        // Any value other than these two ids passes through unchanged.
        if (argId == ClientContext.get().getVirtualUid() || argId == ClientContext.get().getVirtualUserId()) {
            args[argIndex] = ClientContext.get().getHostUserId();
        }
        return super.beforeInvoke(receiver, method, args);
    }
}
