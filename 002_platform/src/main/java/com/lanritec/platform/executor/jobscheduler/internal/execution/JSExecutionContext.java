/*
 * Times one run of a job's activity, from building the context to its first close, and then
 * reports the elapsed time under the job's name to the JobSchedulerPALService. Success stays false
 * until setCompletedSuccessfully is called. Post-execution handlers that read the outcome before
 * close see an elapsed time of -1. Because it is AutoCloseable, it fits a try-with-resources block
 * around the run.
 */
package com.lanritec.platform.executor.jobscheduler.internal.execution;

import com.lanritec.pegarules.session.external.mgmt.IPRThread;
import com.lanritec.platform.executor.jobscheduler.internal.JobSchedulerPALService;
import com.lanritec.platform.executor.jobscheduler.internal.config.ActivityExecutionConfig;
import com.lanritec.platform.executor.jobscheduler.internal.config.JobScheduleConfig;

/**
 * One run of a job's activity: what ran, on which thread, how long and whether it completed. Closing
 * it records the run with the performance counters.
 */
public class JSExecutionContext implements AutoCloseable {
    private final JobScheduleConfig jobScheduleConfig;
    private final ActivityExecutionConfig activityExecutionConfig;
    private final JobSchedulerPALService palService;
    private final IPRThread thread;
    /**
     * The clock starts at construction, so the measured time includes any work done between
     * building the context and closing it.
     */
    private final long start = System.currentTimeMillis();
    /**
     * The value -1 means not yet closed, and isClosed tests for >= 0. A run measured at 0 ms
     * therefore still counts as closed.
     */
    private long elapsedMillis = -1;
    private boolean completedSuccessfully;

    public JSExecutionContext(JobScheduleConfig aJobScheduleConfig, ActivityExecutionConfig aActivityExecutionConfig, JobSchedulerPALService aPalService,
            IPRThread aThread) {
        jobScheduleConfig = aJobScheduleConfig;
        activityExecutionConfig = aActivityExecutionConfig;
        palService = aPalService;
        thread = aThread;
    }

    public void setCompletedSuccessfully() {
        completedSuccessfully = true;
    }

    public boolean isCompletedSuccessfully() {
        return completedSuccessfully;
    }

    public JobScheduleConfig getJobScheduleConfig() {
        return jobScheduleConfig;
    }

    public ActivityExecutionConfig getActivityExecutionConfig() {
        return activityExecutionConfig;
    }

    public IPRThread getThread() {
        return thread;
    }

    /** The run's time; -1 until closed. */
    public long getElapsedMillis() {
        return elapsedMillis;
    }

    public boolean isClosed() {
        return elapsedMillis >= 0;
    }

    @Override
    public void close() {
        // Only the first close records and reports. A later close keeps the first elapsed time and
        // does not report again.
        if (!isClosed()) {
            elapsedMillis = System.currentTimeMillis() - start;
            palService.recordExecution(jobScheduleConfig.getName(), elapsedMillis);
        }
    }
}
