package com.seltatra.gaia.client.hook.proxy;

import com.seltatra.gaia.client.hook.utils.ArgsUtils;

import java.lang.reflect.Method;

/**
 * Use to verify each argument on a method, which just check if it valid, or replaced by the correct one
 */
public class SanitizeArgsHook extends MethodHook {

    /**
     * @param name method name
     */
    public SanitizeArgsHook(String name) {
        super(name);
    }

    @Override
    public final boolean beforeInvoke(Object receiver, Method method, Object... args) {
        // The array is fixed in place before the base check, so the call goes on with the
        // corrected arguments.
        ArgsUtils.fixArgs(args);
        return super.beforeInvoke(receiver, method, args);
    }
}
