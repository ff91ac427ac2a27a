package com.seltatra.commons.utils;

public final class ArrayUtils {

    private ArrayUtils() {
    }

    public static boolean contains(int[] array, int value) {
        if (array == null) {
            return false;
        }
        for (int element : array) {
            if (element == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Index of the first element that is an instance of type, or -1. Hooked methods without
     * arguments get a null array.
     */
    public static int indexOf(Object[] array, Class<?> type) {
        if (array == null) {
            return -1;
        }
        for (int i = 0; i < array.length; i++) {
            if (type.isInstance(array[i])) {
                return i;
            }
        }
        return -1;
    }
}
