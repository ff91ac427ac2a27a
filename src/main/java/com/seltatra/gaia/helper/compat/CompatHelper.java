package com.seltatra.gaia.helper.compat;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Return-type adaptations for hooked interface methods whose result type changed between levels.
 */
public final class CompatHelper {

    private static final String PARCELED_LIST_SLICE = "android.content.pm.ParceledListSlice";

    private CompatHelper() {
    }

    /**
     * True when the method returns a ParceledListSlice rather than a plain List.
     */
    public static boolean needsListWrapper(Method method) {
        return PARCELED_LIST_SLICE.equals(method.getReturnType().getName());
    }

    /**
     * A ParceledListSlice holding the list.
     */
    public static Object wrapList(List<?> list) {
        try {
            return Class.forName(PARCELED_LIST_SLICE).getConstructor(List.class).newInstance(list);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
