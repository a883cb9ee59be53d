package com.lanritec.platform.executor.jobscheduler.scheduler.internal;

import com.lanritec.platform.executor.jobscheduler.scheduler.JobConstants;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * The scheduler's resources: the job store and the scheduled executor that runs the jobs.
 */
public class SchedulerResourcesAdapter {
    /** Threads that run jobs at once. */
    static final int THREADS = 5;

    private final JobStore jobStore;
    private final JobScheduledExecutorService scheduledService = new JobScheduledExecutorService(THREADS);

    @Inject
    public SchedulerResourcesAdapter(JobStore aJobStore) {
        jobStore = aJobStore;
    }

    public JobStore getJobStore() {
        return jobStore;
    }

    public JobScheduledExecutorService getScheduledService() {
        return scheduledService;
    }

    /** Stops the executor (queued runs are dropped) and clears this node's jobs; waits for running ones when asked. */
    public void shutDown(boolean aAwaitTermination) {
        scheduledService.shutdown();
        if (aAwaitTermination) {
            try {
                scheduledService.awaitTermination(1, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        jobStore.clearAll();
        JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.debug("Job scheduler resources shut down");
    }
}
