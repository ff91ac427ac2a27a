package com.seltatra.gaia.naked.entity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Handle on an instance method of a framework class, found by name and parameter types on first
 * use. An exception thrown by the method itself is rethrown unwrapped.
 */
public final class NakedMethod<T> {

    private final String className;

    private final String methodName;

    private final Class<?>[] paramTypes;

    private volatile Method method;

    public NakedMethod(String className, String methodName, Class<?>... paramTypes) {
        this.className = className;
        this.methodName = methodName;
        this.paramTypes = paramTypes;
    }

    private Method method() {
        if (method == null) {
            method = NakedReflect.findMethod(className, methodName, paramTypes);
        }
        return method;
    }

    @SuppressWarnings("unchecked")
    public T call(Object receiver, Object... args) {
        try {
            return (T) method().invoke(receiver, args);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            throw NakedReflect.sneakyThrow(e.getTargetException());
        }
    }
}
