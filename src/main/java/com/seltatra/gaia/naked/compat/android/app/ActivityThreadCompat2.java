/*
 * Gives reflective access to ActivityThread and its message handler. When the class loads, every
 * static int field of ActivityThread$H is read into a code-to-name table. The named message
 * constants are resolved from that table, and getMsgCodeName uses it to label a message code. The
 * remaining helpers call hidden ActivityThread methods or edit the intent list of a NewIntentData;
 * each logs and returns null on failure, so callers must handle null.
 */
package com.seltatra.gaia.naked.compat.android.app;

import android.app.Activity;
import android.content.Intent;
import android.os.IBinder;
import android.util.SparseArray;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.helper.utils.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

/** Hidden members of android.app.ActivityThread and its handler class H. */
public final class ActivityThreadCompat2 {
    private static final String LOG_TAG = TagUtils.getTag(ActivityThreadCompat2.class);

    private ActivityThreadCompat2() {
    }

    public static final class Util {
        /** Message codes of ActivityThread.H; -1 where the level has no such message. */
        public static final int LAUNCH_ACTIVITY;
        public static final int NEW_INTENT;
        public static final int SCHEDULE_CRASH;
        public static final int DISPATCH_PACKAGE_BROADCAST;
        public static final int EXECUTE_TRANSACTION;

        /**
         * Filled only by the static block below; if two fields share a value, the one read later
         * replaces the earlier name for that code.
         */
        private static final SparseArray<String> CODE_NAMES = new SparseArray<>();

        static {
            // Any failure here leaves the table partly or wholly empty, and the constants below
            // then resolve to -1 instead of stopping class loading.
            try {
                Class<?> h = Class.forName("android.app.ActivityThread$H");
                for (Field field : h.getDeclaredFields()) {
                    // Only static int fields are kept, so other static members of H never enter
                    // the table.
                    if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class) {
                        field.setAccessible(true);
                        CODE_NAMES.put(field.getInt(null), field.getName());
                    }
                }
            } catch (Exception e) {
                Logger.warn(LOG_TAG, "ActivityThread$H codes not readable", e);
            }
            // Resolved only after the table is filled; a name absent on the running level yields
            // -1.
            LAUNCH_ACTIVITY = codeOf("LAUNCH_ACTIVITY");
            NEW_INTENT = codeOf("NEW_INTENT");
            SCHEDULE_CRASH = codeOf("SCHEDULE_CRASH");
            DISPATCH_PACKAGE_BROADCAST = codeOf("DISPATCH_PACKAGE_BROADCAST");
            EXECUTE_TRANSACTION = codeOf("EXECUTE_TRANSACTION");
        }

        private Util() {
        }

        private static int codeOf(String name) {
            // A reverse lookup by name is a linear scan over the values, because the table is
            // keyed by code.
            for (int i = 0; i < CODE_NAMES.size(); i++) {
                if (name.equals(CODE_NAMES.valueAt(i))) {
                    return CODE_NAMES.keyAt(i);
                }
            }
            return -1;
        }

        public static String getMsgCodeName(int what) {
            String name = CODE_NAMES.get(what);
            // A code absent from the table is shown as its decimal number, so a label is always
            // returned.
            return name != null ? name : Integer.toString(what);
        }

        /**
         * Shared by the public wrappers: a null receiver or any reflective failure gives null, and
         * the failure is logged under the method name.
         */
        private static Object invoke(Object receiver, String name, Class<?>[] types, Object... args) {
            if (receiver == null) {
                return null;
            }
            try {
                // getMethod finds public methods only, looked up on the receiver's runtime class.
                Method method = receiver.getClass().getMethod(name, types);
                method.setAccessible(true);
                return method.invoke(receiver, args);
            } catch (Exception e) {
                Logger.warn(LOG_TAG, "ActivityThread." + name + " failed", e);
                return null;
            }
        }

        /** The hidden ActivityThread.getApplicationThread() binder. */
        public static IBinder getApplicationThread(Object activityThread) {
            return (IBinder) invoke(activityThread, "getApplicationThread", new Class<?>[0]);
        }

        /** The hidden ActivityThread.getActivity(IBinder): the activity this thread runs for a token. */
        public static Activity getActivity(Object activityThread, IBinder token) {
            return (Activity) invoke(activityThread, "getActivity", new Class<?>[]{IBinder.class}, token);
        }

        @SuppressWarnings("unchecked")
        private static List<Object> getNewIntentList(Object newIntentData) {
            if (newIntentData == null) {
                return null;
            }
            try {
                // getDeclaredField searches only the object's own class, not its superclasses.
                Field field = newIntentData.getClass().getDeclaredField("intents");
                field.setAccessible(true);
                return (List<Object>) field.get(newIntentData);
            } catch (Exception e) {
                Logger.warn(LOG_TAG, "NewIntentData.intents not readable", e);
                return null;
            }
        }

        /** The first intent of an ActivityThread.NewIntentData (levels before 28), or null. */
        public static Intent getIntentOfNewIntentData(Object newIntentData) {
            List<Object> intents = getNewIntentList(newIntentData);
            // A null argument, an unreadable field or an empty list all give null.
            return intents == null || intents.isEmpty() ? null : (Intent) intents.get(0);
        }

        /** Replaces the first intent of an ActivityThread.NewIntentData. */
        public static void setIntentOfNewIntentData(Object newIntentData, Intent intent) {
            List<Object> intents = getNewIntentList(newIntentData);
            // The list is changed in place, so the NewIntentData itself carries the new intent;
            // nothing happens when the list is missing or empty.
            if (intents != null && !intents.isEmpty()) {
                intents.set(0, intent);
            }
        }
    }
}
