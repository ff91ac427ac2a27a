/*
 * Holder around the alarm interface that adds three hooks. Calls to set have the caller package
 * and the WorkSource argument rewritten before they proceed. setTime and setTimeZone are answered
 * here without reaching the service.
 */
package com.seltatra.gaia.client.hook.alarm;

import android.os.Build;
import android.os.IInterface;
import android.os.WorkSource;

import com.seltatra.commons.utils.ArrayUtils;
import com.seltatra.gaia.client.ClientContext;
import com.seltatra.gaia.client.hook.proxy.NamedMethodHook;
import com.seltatra.gaia.client.hook.proxy.ServiceHolderBase;

import java.lang.reflect.Method;

/**
 * AlarmManagerProxy
 */
public final class AlarmManagerProxy extends ServiceHolderBase<IInterface> {

    public AlarmManagerProxy(IInterface origin) {
        super(origin);
    }

    @Override
    protected final void addMethodProxies() {
        addHook(new SetHook());
        addHook(new SetTimeHook());
        addHook(new SetTimeZoneHook());
    }

    private static final class SetHook extends NamedMethodHook {

        @Override
        public final boolean beforeInvoke(Object receiver, Method method, Object... args) {
            // From N onward, a String in the first position is taken as the caller package and
            // replaced with the host package name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    && args[0] instanceof String) {
                // set caller package.
                args[0] = ClientContext.get().getHostPackageName();
            }
            // Drop the WorkSource argument.
            int workSourceIndex = ArrayUtils.indexOf(args, WorkSource.class);
            // Any WorkSource argument is nulled. If there is none, the arguments are left alone.
            // The method returns true in every case.
            if (workSourceIndex >= 0) {
                args[workSourceIndex] = null;
            }
            return true;
        }

        @Override
        public final String getMethodName() {
            return "set";
        }
    }

    private static final class SetTimeZoneHook extends NamedMethodHook {

        @Override
        public final Object invoke(Object receiver, Method method, Object... args) {
            // Returns null without calling the service.
            return null;
        }

        @Override
        public final String getMethodName() {
            return "setTimeZone";
        }
    }

    private static final class SetTimeHook extends NamedMethodHook {

        @Override
        public final Object invoke(Object receiver, Method method, Object... args) {
            // Returns Boolean false from Lollipop onward and null before that. In both cases the
            // service is never called.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return false;
            }
            return null;
        }

        @Override
        public final String getMethodName() {
            return "setTime";
        }
    }
}
