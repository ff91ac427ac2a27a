package com.seltatra.gaia.client.hook.proxy;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;

/**
 * An InterfaceHolder that adds its hooks when it is created: first those declared through
 * {@link HookMethods}, then those added by addMethodProxies.
 */
public abstract class ServiceHolderBase<T> extends InterfaceHolder<T> {

    protected ServiceHolderBase(T base) {
        super(base);
        addDeclaredHooks();
        addMethodProxies();
    }

    /**
     * Every concrete nested MethodHook class of the annotation's class is created with its no-arg
     * constructor and added.
     */
    private void addDeclaredHooks() {
        HookMethods hookMethods = getClass().getAnnotation(HookMethods.class);
        if (hookMethods == null) {
            return;
        }
        for (Class<?> c : hookMethods.value().getDeclaredClasses()) {
            if (!MethodHook.class.isAssignableFrom(c) || Modifier.isAbstract(c.getModifiers())) {
                continue;
            }
            try {
                Constructor<?> ctor = c.getDeclaredConstructor();
                ctor.setAccessible(true);
                addHook((MethodHook) ctor.newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create hook " + c.getName(), e);
            }
        }
    }

    protected void addMethodProxies() {
    }
}
