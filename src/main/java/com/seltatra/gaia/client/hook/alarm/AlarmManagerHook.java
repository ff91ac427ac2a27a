/*
 * Hooks the alarm service. The service binder is converted to its interface through
 * IAlarmManager.Stub.asInterface called by reflection, and that interface is wrapped in an
 * AlarmManagerProxy. A null binder or a null interface produces null at each step.
 */
package com.seltatra.gaia.client.hook.alarm;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.support.annotation.Nullable;

import com.seltatra.gaia.client.hook.proxy.InterfaceHolder;
import com.seltatra.gaia.client.hook.proxy.ServiceHook;
import com.seltatra.gaia.naked.metadata.android.app.IAlarmManagerCAG;

/**
 * Hooks the alarm service.
 */
public final class AlarmManagerHook extends ServiceHook {

    private static final String SERVICE_NAME = Context.ALARM_SERVICE;

    public AlarmManagerHook() {
    }

    @Override
    protected final String serviceName() {
        return SERVICE_NAME;
    }

    @Nullable
    @Override
    protected final IInterface asInterface(@Nullable IBinder service) {
        if (service == null) {
            return null;
        }
        // Calls the stub's static asInterface on the binder and casts the result to IInterface.
        return (IInterface) IAlarmManagerCAG.G.Stub.asInterface().call(service);
    }

    @Nullable
    @Override
    protected final InterfaceHolder<IInterface> createHolder(@Nullable IInterface origin) {
        if (origin == null) {
            return null;
        }
        return new AlarmManagerProxy(origin);
    }
}
