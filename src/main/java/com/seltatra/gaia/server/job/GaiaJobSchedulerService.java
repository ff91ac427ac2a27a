package com.seltatra.gaia.server.job;

import android.content.Context;
import android.os.Binder;

import com.seltatra.gaia.server.GaiaServiceWrapper;
import com.seltatra.gaia.server.ServiceBinder;

/**
 * The guest job scheduler service ("jobscheduler"); it has no calls of its own.
 */
public final class GaiaJobSchedulerService extends Binder {

    private static final GaiaServiceWrapper SERVICE = new GaiaServiceWrapper(Context.JOB_SCHEDULER_SERVICE, new GaiaJobSchedulerService(), () -> {
    });

    private GaiaJobSchedulerService() {
    }

    public static ServiceBinder get() {
        return SERVICE;
    }
}
