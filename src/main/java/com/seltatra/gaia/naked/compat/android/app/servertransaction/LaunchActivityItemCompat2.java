/*
 * Tests whether an object is a LaunchActivityItem, with the class resolved by name once, when Util
 * is initialised.
 */
package com.seltatra.gaia.naked.compat.android.app.servertransaction;

/** android.app.servertransaction.LaunchActivityItem (API 28 and later). */
public final class LaunchActivityItemCompat2 {

    private LaunchActivityItemCompat2() {
    }

    public static final class Util {
        private static final Class<?> CLASS = findClass();

        private Util() {
        }

        private static Class<?> findClass() {
            try {
                return Class.forName("android.app.servertransaction.LaunchActivityItem");
            } catch (ClassNotFoundException e) {
                // On levels without this class, CLASS stays null instead of failing
                // initialisation.
                return null;
            }
        }

        public static boolean isInstanceOf(Object item) {
            // With CLASS null every test is false; a null item is also false, because
            // isInstance(null) is false.
            return CLASS != null && CLASS.isInstance(item);
        }
    }
}
