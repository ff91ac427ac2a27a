package com.seltatra.gaia.client.hook.proxy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names, on a ServiceHolderBase subclass, the class whose nested MethodHook classes the holder
 * adds as hooks when it is created.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface HookMethods {
    Class<?> value();
}
