/*
 * Attaches a Service object to its context, thread, class name, token and application by calling
 * the hidden Service.attach reflectively, with the platform's activity manager supplied as the
 * last argument. Every reflective error propagates to the caller.
 */
package com.seltatra.gaia.naked.compat.android.app;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.os.IBinder;

import java.lang.reflect.Method;

/** Hidden members of android.app.Service. */
public final class ServiceCompat2 {

    private ServiceCompat2() {
    }

    public static final class Util {
        private Util() {
        }

        /**
         * The hidden Service.attach(Context, ActivityThread, String, IBinder, Application, Object),
         * with the platform's activity manager (hidden ActivityManager.getService()).
         */
        public static void attach(Service service, Context context, Object activityThread, String className,
                                  IBinder token, Application application) throws ReflectiveOperationException {
            // Fetched from ActivityManager.getService() on each call rather than passed in, so
            // each attach uses the activity manager the process currently holds.
            Object activityManager = Class.forName("android.app.ActivityManager").getMethod("getService").invoke(null);
            Class<?> threadClass = Class.forName("android.app.ActivityThread");
            // The ActivityThread parameter type is loaded by name because that class is hidden;
            // the last parameter is declared as Object, so the manager needs no cast.
            Method attach = Service.class.getMethod("attach", Context.class, threadClass, String.class,
                    IBinder.class, Application.class, Object.class);
            attach.setAccessible(true);
            attach.invoke(service, context, activityThread, className, token, application, activityManager);
        }
    }
}
