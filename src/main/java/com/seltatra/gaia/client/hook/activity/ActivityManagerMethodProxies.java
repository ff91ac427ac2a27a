package com.seltatra.gaia.client.hook.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.seltatra.gaia.client.ClientContext;
import com.seltatra.gaia.client.GProcessClient;
import com.seltatra.gaia.client.hook.proxy.NamedMethodHook;
import com.seltatra.gaia.server.ipc.IGuestActivityManager;

import java.lang.reflect.Method;

/**
 * The method hooks of the activity manager, declared as nested MethodHook classes and added by the holder
 * that names this class in its HookMethods annotation.
 */
final class ActivityManagerMethodProxies {

    private ActivityManagerMethodProxies() {
    }

    /**
     * IActivityManager.startActivity(caller, callingPackage, intent, resolvedType, resultTo, resultWho,
     * requestCode, flags, profilerInfo, options) goes to the container's "activity" service.
     */
    static final class StartActivity extends NamedMethodHook {
        @Override
        public Object invoke(Object receiver, Method method, Object... args) throws Throwable {
            IGuestActivityManager am = GProcessClient.getInstance().getActivityManager();
            return am.startActivityWithResult((Intent) args[2], (IBinder) args[4], (String) args[5],
                    (int) args[6], (Bundle) args[9], ClientContext.get().getVirtualUserId());
        }

        @Override
        public String getMethodName() {
            return "startActivity";
        }
    }
}
