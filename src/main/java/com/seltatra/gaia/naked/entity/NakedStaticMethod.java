package com.seltatra.gaia.naked.entity;

/**
 * Handle on a static method of a framework class, found by name and parameter types on first use.
 * An exception thrown by the method itself is rethrown unwrapped.
 */
public final class NakedStaticMethod<T> {

    private final NakedMethod<T> method;

    public NakedStaticMethod(String className, String methodName, Class<?>... paramTypes) {
        method = new NakedMethod<>(className, methodName, paramTypes);
    }

    public T call(Object... args) {
        return method.call(null, args);
    }
}
