package com.seltatra.gaia.client.hook.proxy;

import java.lang.reflect.Method;

/**
 * A hook on one method of a proxied interface, matched by method name. The receiver handed to
 * each call is the original interface, never the proxy.
 * <p>
 * invoke runs beforeInvoke, which may rewrite the argument array in place; when it returns true
 * the result of replaceResult is returned, which by default is the original method's result.
 * When it returns false the original method is not called and null is returned.
 */
public abstract class MethodHook {

    private final String name;

    protected MethodHook() {
        this(null);
    }

    /**
     * @param name method name
     */
    protected MethodHook(String name) {
        this.name = name;
    }

    public String getMethodName() {
        return name;
    }

    public boolean beforeInvoke(Object receiver, Method method, Object... args) {
        return true;
    }

    public Object replaceResult(Object receiver, Method method, Object... args) throws Throwable {
        return method.invoke(receiver, args);
    }

    public Object invoke(Object receiver, Method method, Object... args) throws Throwable {
        if (!beforeInvoke(receiver, method, args)) {
            return null;
        }
        return replaceResult(receiver, method, args);
    }
}
