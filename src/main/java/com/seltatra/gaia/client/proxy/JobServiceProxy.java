/*
 * Forwards a guest's job scheduling calls to the supervisor's job scheduler binder, which a
 * RemoteServiceHolder looks up under the platform's job scheduler service name. Each call goes
 * through getService. A RemoteException becomes whatever ClientContext.handleRemoteException
 * returns, cast to the method's return type.
 */
package com.seltatra.gaia.client.proxy;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.os.RemoteException;

import com.seltatra.gaia.client.ClientContext;
import com.seltatra.gaia.server.job.IGuestJobScheduler;

import java.util.List;

/**
 * Client for the supervisor's "jobscheduler" service, which the job scheduler hook sends a
 * guest's jobs to.
 */
public final class JobServiceProxy {

    private static final JobServiceProxy INSTANCE = new JobServiceProxy();

    /**
     * The holder is given the service name, the interface class and Stub::asInterface as the
     * converter from a raw binder to the interface.
     */
    private final RemoteServiceHolder<IGuestJobScheduler> holder =
            new RemoteServiceHolder<>(Context.JOB_SCHEDULER_SERVICE, IGuestJobScheduler.class, IGuestJobScheduler.Stub::asInterface);

    private JobServiceProxy() {
    }

    public static JobServiceProxy getInstance() {
        return INSTANCE;
    }

    public IGuestJobScheduler getService() {
        return holder.get();
    }

    public int schedule(JobInfo job) {
        try {
            return getService().schedule(job);
        } catch (RemoteException e) {
            // The handler's Object result is cast to Integer and unboxed to int, so this path
            // returns a value only when the handler gives back an Integer.
            return (Integer) ClientContext.handleRemoteException(e);
        }
    }

    public int enqueue(JobInfo job, JobWorkItem work) {
        try {
            return getService().enqueue(job, work);
        } catch (RemoteException e) {
            return (Integer) ClientContext.handleRemoteException(e);
        }
    }

    public JobInfo getPendingJob(int jobId) {
        try {
            return getService().getPendingJob(jobId);
        } catch (RemoteException e) {
            return (JobInfo) ClientContext.handleRemoteException(e);
        }
    }

    /**
     * The annotation covers the unchecked cast of the handler's Object result to List<JobInfo>.
     */
    @SuppressWarnings("unchecked")
    public List<JobInfo> getAllPendingJobs() {
        try {
            return getService().getAllPendingJobs();
        } catch (RemoteException e) {
            return (List<JobInfo>) ClientContext.handleRemoteException(e);
        }
    }
}
