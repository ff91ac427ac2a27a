package com.seltatra.gaia.naked.entity;

/**
 * Handle on a static field of a framework class, found by name. The class and field are looked up
 * on first use, so a handle for a class the running platform lacks can be created safely.
 */
public final class NakedStaticObject<T> {

    private final NakedObject<T> field;

    public NakedStaticObject(String className, String fieldName) {
        field = new NakedObject<>(className, fieldName);
    }

    /**
     * The declared type of the field.
     */
    public Class<?> type() {
        return field.field().getType();
    }

    public T get() {
        return field.get(null);
    }

    public void set(T value) {
        field.set(null, value);
    }
}
