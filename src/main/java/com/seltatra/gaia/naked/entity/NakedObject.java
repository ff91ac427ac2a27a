/*
 * Reads and writes one instance field of a platform class by reflection, resolving it through
 * NakedReflect.findField on the first get or set; a missing class or field fails there with
 * IllegalStateException.
 */
package com.seltatra.gaia.naked.entity;

import java.lang.reflect.Field;

/**
 * Handle on an instance field of a framework class, found by name on first use.
 */
public final class NakedObject<T> {

    private final String className;

    private final String fieldName;

    private volatile Field field;

    public NakedObject(String className, String fieldName) {
        this.className = className;
        this.fieldName = fieldName;
    }

    Field field() {
        // Concurrent first calls may each look the field up; the later write just replaces an
        // equivalent Field.
        if (field == null) {
            field = NakedReflect.findField(className, fieldName);
        }
        return field;
    }

    @SuppressWarnings("unchecked")
    public T get(Object receiver) {
        try {
            return (T) field().get(receiver);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public void set(Object receiver, T value) {
        try {
            field().set(receiver, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
