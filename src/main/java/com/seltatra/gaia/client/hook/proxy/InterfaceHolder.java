package com.seltatra.gaia.client.hook.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds an interface and a dynamic proxy over every interface its class implements. A call on the
 * proxy goes to the hook added under the method's name, or straight to the original when there is
 * none. An exception the original throws reaches the caller unwrapped.
 */
public class InterfaceHolder<T> {

    private final T base;

    private final T proxy;

    private final Map<String, MethodHook> hooks = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public InterfaceHolder(T base) {
        this.base = base;
        this.proxy = (T) Proxy.newProxyInstance(base.getClass().getClassLoader(),
                allInterfaces(base.getClass()), new Handler());
    }

    private static Class<?>[] allInterfaces(Class<?> cls) {
        Set<Class<?>> result = new LinkedHashSet<>();
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Class<?> i : c.getInterfaces()) {
                result.add(i);
            }
        }
        return result.toArray(new Class<?>[0]);
    }

    /**
     * A later hook with the same method name replaces the earlier one.
     */
    public final void addHook(MethodHook hook) {
        hooks.put(hook.getMethodName(), hook);
    }

    public final T getProxy() {
        return proxy;
    }

    private final class Handler implements InvocationHandler {
        @Override
        public Object invoke(Object p, Method method, Object[] args) throws Throwable {
            MethodHook hook = hooks.get(method.getName());
            try {
                if (hook == null) {
                    return method.invoke(base, args);
                }
                return hook.invoke(base, method, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        }
    }
}
