/*
 * Reads a ClientTransaction's callback list and activity token by reflection, through one shared
 * no-argument invoker. A null transaction or any reflective failure gives null, with the failure
 * logged, so both getters return null rather than throw.
 */
package com.seltatra.gaia.naked.compat.android.app.servertransaction;

import android.os.IBinder;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.helper.utils.Logger;

import java.lang.reflect.Method;
import java.util.List;

/** Hidden members of android.app.servertransaction.ClientTransaction (API 28 and later). */
public final class ClientTransactionCompat2 {
    private static final String LOG_TAG = TagUtils.getTag(ClientTransactionCompat2.class);

    private ClientTransactionCompat2() {
    }

    public static final class Util {
        private Util() {
        }

        /**
         * Both public getters go through this invoker, so null and failure handling is the same
         * for each.
         */
        private static Object invoke(Object transaction, String name) {
            if (transaction == null) {
                return null;
            }
            try {
                // getMethod finds public methods only, on the transaction's runtime class.
                Method method = transaction.getClass().getMethod(name);
                method.setAccessible(true);
                return method.invoke(transaction);
            } catch (Exception e) {
                Logger.warn(LOG_TAG, "ClientTransaction." + name + " failed", e);
                return null;
            }
        }

        /** The hidden getCallbacks(): the transaction's activity callback items, or null. */
        @SuppressWarnings("unchecked")
        public static List<Object> getActivityCallbacks(Object transaction) {
            // The list is cast unchecked, so its elements stay untyped Objects; callers can test
            // each one with LaunchActivityItemCompat2.
            return (List<Object>) invoke(transaction, "getCallbacks");
        }

        /** The hidden getActivityToken() (API 28 and later). */
        public static IBinder getActivityTokenP28(Object transaction) {
            // Null when the transaction is null or the method cannot be called.
            return (IBinder) invoke(transaction, "getActivityToken");
        }
    }
}
