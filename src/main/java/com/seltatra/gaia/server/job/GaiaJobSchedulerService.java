package com.seltatra.gaia.server.job;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.os.Binder;
import android.util.SparseArray;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.server.GaiaServiceWrapper;
import com.seltatra.gaia.server.ServiceBinder;
import com.seltatra.gaia.server.am.ProcessRecordG;
import com.seltatra.gaia.server.am.RunningData;

import java.util.ArrayList;
import java.util.List;

/**
 * The guest job scheduler service ("jobscheduler") that the job scheduler hook sends a guest's jobs
 * to. It keeps each guest uid's pending jobs by job id; the host declares no job service to run
 * them, so they stay pending until cancelled.
 */
public final class GaiaJobSchedulerService extends IGuestJobScheduler.Stub {

    private static final String LOG_TAG = TagUtils.getTag(GaiaJobSchedulerService.class);

    private static final GaiaServiceWrapper SERVICE = new GaiaServiceWrapper(Context.JOB_SCHEDULER_SERVICE, new GaiaJobSchedulerService(), () -> {
    });

    /** Pending jobs by guest uid, then by job id. */
    private final SparseArray<SparseArray<JobInfo>> jobs = new SparseArray<>();

    private GaiaJobSchedulerService() {
    }

    public static ServiceBinder get() {
        return SERVICE;
    }

    /** A guest's calls all arrive from the host uid, so the caller is told apart by its process. */
    private static int getCallingVuid() {
        ProcessRecordG record = RunningData.getInstance().getProcessByPid(Binder.getCallingPid());
        return record != null ? record.vuid : Binder.getCallingUid();
    }

    private SparseArray<JobInfo> getJobsLocked(int vuid) {
        SparseArray<JobInfo> vuidJobs = jobs.get(vuid);
        if (vuidJobs == null) {
            vuidJobs = new SparseArray<>();
            jobs.put(vuid, vuidJobs);
        }
        return vuidJobs;
    }

    @Override
    public int schedule(JobInfo job) {
        int vuid = getCallingVuid();
        synchronized (jobs) {
            getJobsLocked(vuid).put(job.getId(), job);
        }
        Logger.debug(LOG_TAG, "schedule job %d for vuid %d", job.getId(), vuid);
        return JobScheduler.RESULT_SUCCESS;
    }

    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        return schedule(job);
    }

    @Override
    public void cancel(int jobId) {
        int vuid = getCallingVuid();
        synchronized (jobs) {
            getJobsLocked(vuid).remove(jobId);
        }
    }

    @Override
    public void cancelAll() {
        int vuid = getCallingVuid();
        synchronized (jobs) {
            jobs.remove(vuid);
        }
    }

    @Override
    public List<JobInfo> getAllPendingJobs() {
        int vuid = getCallingVuid();
        List<JobInfo> result = new ArrayList<>();
        synchronized (jobs) {
            SparseArray<JobInfo> vuidJobs = getJobsLocked(vuid);
            for (int i = 0; i < vuidJobs.size(); i++) {
                result.add(vuidJobs.valueAt(i));
            }
        }
        return result;
    }

    @Override
    public JobInfo getPendingJob(int jobId) {
        int vuid = getCallingVuid();
        synchronized (jobs) {
            return getJobsLocked(vuid).get(jobId);
        }
    }
}
