package com.seltatra.gaia.naked.entity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Lookups shared by the handles. A class or member the platform lacks fails with
 * IllegalStateException at the first use of the handle.
 */
public final class NakedReflect {

    private NakedReflect() {
    }

    /**
     * The class, or null when the running platform has none under that name.
     */
    public static Class<?> classOrNull(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    static Field findField(String className, String fieldName) {
        try {
            Field f = Class.forName(className).getDeclaredField(fieldName);
            f.setAccessible(true);
            return f;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no field " + className + "." + fieldName, e);
        }
    }

    static Method findMethod(String className, String methodName, Class<?>... paramTypes) {
        try {
            Method m = Class.forName(className).getDeclaredMethod(methodName, paramTypes);
            m.setAccessible(true);
            return m;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no method " + className + "." + methodName, e);
        }
    }

    @SuppressWarnings("unchecked")
    static <E extends Throwable> RuntimeException sneakyThrow(Throwable t) throws E {
        throw (E) t;
    }
}
