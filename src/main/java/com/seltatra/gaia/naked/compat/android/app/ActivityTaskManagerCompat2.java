/*
 * Starts activities through the hidden IActivityTaskManager by reflection, on behalf of the
 * current process's application thread. Each start first fetches the service, then resolves the
 * interface and parameter classes by name, then invokes the method with the fixed argument layout
 * given in its comment. Lookup and invocation errors reach the caller as
 * ReflectiveOperationException, and a null service is reported the same way.
 */
package com.seltatra.gaia.naked.compat.android.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;

/** Hidden members of android.app.ActivityTaskManager and IActivityTaskManager. */
public final class ActivityTaskManagerCompat2 {

    private ActivityTaskManagerCompat2() {
    }

    public static final class Util {
        private Util() {
        }

        private static Object getService() throws ReflectiveOperationException {
            Object service = Class.forName("android.app.ActivityTaskManager").getMethod("getService").invoke(null);
            // A null service becomes an exception here, so the later invoke never runs on a null
            // receiver.
            if (service == null) {
                throw new ReflectiveOperationException("ActivityTaskManager.getService() gave null");
            }
            return service;
        }

        private static Object getApplicationThread() throws ReflectiveOperationException {
            Class<?> threadClass = Class.forName("android.app.ActivityThread");
            Object thread = threadClass.getMethod("currentActivityThread").invoke(null);
            // When this process has no current ActivityThread, null is passed as the caller thread
            // instead of failing.
            return thread == null ? null : threadClass.getMethod("getApplicationThread").invoke(thread);
        }

        /**
         * IActivityTaskManager.startActivity(caller, callingPackage, callingFeatureId, intent,
         * resolvedType, resultTo, resultWho, requestCode, startFlags, profilerInfo, options).
         */
        public static int startActivity(String callingPackage, Intent intent, IBinder resultTo, String resultWho,
                                        int requestCode, Bundle options) throws ReflectiveOperationException {
            // The service and classes are looked up anew on every call; nothing is cached between
            // starts.
            Object service = getService();
            Class<?> itm = Class.forName("android.app.IActivityTaskManager");
            Class<?> appThread = Class.forName("android.app.IApplicationThread");
            Class<?> profilerInfo = Class.forName("android.app.ProfilerInfo");
            // callingFeatureId and profilerInfo are passed as null, startFlags as 0, and
            // resolvedType as intent.getType(), so an intent without an explicit type sends null.
            // The returned Integer is the start result code, unboxed.
            return (Integer) itm.getMethod("startActivity", appThread, String.class, String.class, Intent.class,
                    String.class, IBinder.class, String.class, int.class, int.class, profilerInfo, Bundle.class)
                    .invoke(service, getApplicationThread(), callingPackage, null, intent, intent.getType(), resultTo,
                            resultWho, requestCode, 0, null, options);
        }

        /**
         * IActivityTaskManager.startActivities(caller, callingPackage, callingFeatureId, intents,
         * resolvedTypes, resultTo, options, userId).
         */
        public static int startActivities(String callingPackage, Intent[] intents, String[] resolvedTypes,
                                          IBinder resultTo, Bundle options) throws ReflectiveOperationException {
            Object service = getService();
            Class<?> itm = Class.forName("android.app.IActivityTaskManager");
            Class<?> appThread = Class.forName("android.app.IApplicationThread");
            // userId is the calling uid divided by 100000, the per-user uid range on Android; for
            // example, uid 1010123 gives user 10. resolvedTypes is passed through unchanged.
            return (Integer) itm.getMethod("startActivities", appThread, String.class, String.class, Intent[].class,
                    String[].class, IBinder.class, Bundle.class, int.class)
                    .invoke(service, getApplicationThread(), callingPackage, null, intents, resolvedTypes, resultTo,
                            options, Process.myUid() / 100000);
        }
    }
}
