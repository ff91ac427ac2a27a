/*
 * Sends calls made on the system job scheduler's binder interface to the JobServiceProxy
 * singleton, so that scheduling, enqueueing, cancelling and querying jobs are answered by the
 * proxy rather than the system service. asInterface turns the raw binder into the interface
 * object, and onHooked registers one MethodHook for each intercepted method on the holder. Each
 * hook reads its arguments from the end of the argument array, so the same code handles both the
 * plain signatures and the ones with a leading namespace.
 */
package com.seltatra.gaia.client.hook.jobscheduler;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.client.hook.proxy.InterfaceHolder;
import com.seltatra.gaia.client.hook.proxy.MethodHook;
import com.seltatra.gaia.client.hook.proxy.ServiceHook;
import com.seltatra.gaia.client.proxy.JobServiceProxy;
import com.seltatra.gaia.helper.compat.CompatHelper;
import com.seltatra.gaia.naked.metadata.android.app.job.IJobSchedulerCAG;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class JobSchedulerHook extends ServiceHook {
    private static final String SERVICE_NAME = Context.JOB_SCHEDULER_SERVICE;

    @Override
    @Nullable
    protected final IInterface asInterface(@Nullable final IBinder binder) {
        // A null binder gives a null interface, and the stub is never called with null.
        if (null == binder) {
            return null;
        }
        return (IInterface) IJobSchedulerCAG.G.Stub.asInterface().call(binder);
    }

    @Override
    protected final void onHooked(@NonNull final InterfaceHolder<IInterface> serviceHolder) {
        // Two of these hook classes are registered twice with different names, so one handler
        // serves both the plain method and its namespaced variant.
        serviceHolder.addHook(new Enqueue());
        serviceHolder.addHook(new Schedule());
        serviceHolder.addHook(new Cancel());
        serviceHolder.addHook(new CancelAll("cancelAll"));
        // API 34+ JobScheduler.cancelAll() and getAllPendingJobs() call the namespace variants.
        serviceHolder.addHook(new CancelAll("cancelAllInNamespace"));
        serviceHolder.addHook(new GetPendingJob());
        serviceHolder.addHook(new GetAllPendingJobs("getAllPendingJobs"));
        serviceHolder.addHook(new GetAllPendingJobs("getAllPendingJobsInNamespace"));
    }

    @Override
    protected final String serviceName() {
        return SERVICE_NAME;
    }

    private static class Enqueue extends MethodHook {
        private static final String tag = TagUtils.getTag(Enqueue.class);

        @Override
        public final Object invoke(Object receiver, Method method, Object... args) {
            // The JobInfo and JobWorkItem are the last two arguments (API 34+ passes a namespace first).
            final JobInfo jobInfo = (JobInfo) args[args.length - 2];
            // Indexing from the end covers both shapes: with enqueue(namespace, job, work) the
            // length is 3 and indices 1 and 2 are read, and with enqueue(job, work) the length is
            // 2 and indices 0 and 1 are read.
            final JobWorkItem jobWorkItem = (JobWorkItem) args[args.length - 1];
            return JobServiceProxy.getInstance().enqueue(jobInfo, jobWorkItem);
        }

        @Override
        public final String getMethodName() {
            return "enqueue";
        }
    }

    private static final class Schedule extends MethodHook {
        @Override
        public final Object invoke(Object receiver, Method method, Object... args) {
            // The job is the last argument whether or not a namespace comes before it.
            final JobInfo jobInfo = (JobInfo) args[args.length - 1];
            return JobServiceProxy.getInstance().schedule(jobInfo);
        }

        @Override
        public final String getMethodName() {
            return "schedule";
        }
    }

    private static final class Cancel extends MethodHook {
        @Override
        public final Object invoke(Object receiver, Method method, Object... args) {
            // The boxed Integer is unboxed here, and the job id is always the final argument.
            final int jobId = (Integer) args[args.length - 1];

            final JobServiceProxy jobService = JobServiceProxy.getInstance();
            try {
                // A RemoteException from the proxy's service is only logged, and the hooked call
                // still completes.
                jobService.getService().cancel(jobId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // The hook returns 0 whether or not the remote cancel threw.
            return 0;
        }

        @Override
        public final String getMethodName() {
            return "cancel";
        }
    }

    private static final class CancelAll extends MethodHook {
        /**
         * The method name is passed to the MethodHook constructor, in place of the getMethodName
         * override that the other hooks use.
         */
        CancelAll(String name) {
            super(name);
        }

        @Override
        public final Object invoke(Object receiver, Method method, Object... args) {
            final JobServiceProxy jobService = JobServiceProxy.getInstance();
            try {
                // No argument of the hooked call is read, so the namespaced variant ends in the
                // same cancelAll.
                jobService.getService().cancelAll();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return 0;
        }
    }

    private static final class GetPendingJob extends MethodHook {
        @Override
        public final Object invoke(Object receiver, Method method, Object... args) {
            // The job id is taken from the end of the array, the same way Cancel reads it.
            final int jobId = (Integer) args[args.length - 1];
            return JobServiceProxy.getInstance().getPendingJob(jobId);
        }

        @Override
        public final String getMethodName() {
            return "getPendingJob";
        }
    }

    private static final class GetAllPendingJobs extends MethodHook {
        GetAllPendingJobs(String name) {
            super(name);
        }

        @Override
        public final Object invoke(Object receiver, Method method, Object... args) {
            // The proxy's list is fetched once and then shaped to whatever the hooked method
            // returns.
            final List<JobInfo> list = JobServiceProxy.getInstance().getAllPendingJobs();
            // Convert the list when the hooked method's return type requires it
            if (CompatHelper.needsListWrapper(method)) {
                return CompatHelper.wrapList(list);
            }
            // API 34+ getAllPendingJobs gives the jobs by namespace; a guest's are all in the default one.
            if (Map.class.isAssignableFrom(method.getReturnType())) {
                // The map has one entry whose key is null and whose value is the wrapped list;
                // Collections.singletonMap accepts a null key.
                return Collections.singletonMap(null, CompatHelper.wrapList(list));
            }
            // When neither wrapping case applies, the proxy's list is returned unchanged.
            return list;
        }
    }
}
