package com.seltatra.gaia.client.hook.proxy;

import java.lang.reflect.Method;

/**
 * Do nothing <br/>
 * Just return given value instead of return <code>null</code> as return of given method.
 */
public final class ConstantResultHook extends MethodHook {

    /**
     * result you want to replace
     */
    Object result;

    /**
     * @param name   method name
     * @param result the instead object
     */
    public ConstantResultHook(String name, Object result) {
        super(name);
        this.result = result;
    }

    private Object getResult() {
        return result;
    }

    /**
     * Every call yields the object given to the constructor, including null, whatever the
     * arguments.
     */
    @Override
    public final Object replaceResult(Object receiver, Method method, Object... args) {
        return result;
    }
}
