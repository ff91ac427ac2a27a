package com.seltatra.gaia.naked.entity;

import java.lang.reflect.Field;

/**
 * Handle on a static field of a framework class, found by name. The class and field are looked up
 * on first use, so a handle for a class the running platform lacks can be created safely.
 */
public final class NakedStaticObject<T> {

    private final String className;

    private final String fieldName;

    private volatile Field field;

    public NakedStaticObject(String className, String fieldName) {
        this.className = className;
        this.fieldName = fieldName;
    }

    private Field field() {
        if (field == null) {
            field = NakedReflect.findField(className, fieldName);
        }
        return field;
    }

    /**
     * The declared type of the field.
     */
    public Class<?> type() {
        return field().getType();
    }

    @SuppressWarnings("unchecked")
    public T get() {
        try {
            return (T) field().get(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public void set(T value) {
        try {
            field().set(null, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
