/*
 * Runs a scheduled job through a fixed sequence of hooks that subclasses in this package supply.
 * run first checks the cancelled flag and, when it is set, only logs a debug line. Otherwise
 * executeJob calls beforeExecute, then execute if shouldExecute allows it. Any Throwable from
 * those two steps is logged and passed to handleException, and afterExecute is called last.
 */
package com.lanritec.platform.executor.jobscheduler.scheduler.internal;

import com.google.common.base.MoreObjects;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobRunTime;

public abstract class JobExecutionTemplate implements JobRunTime {
    private static final long serialVersionUID = -5891043456521355465L;
    private static final String VERSION = ModuleVersion.register("$Id:$");
    /**
     * Public static logger shared by every instance and subclass for job lifecycle messages.
     */
    public static final LogHelper JOBSCHEDULER_LIFECYCLE_LOGGER = new LogHelper("JobScheduler");

    @Override
    public void run() {
        if (!isCancelled()) {
            executeJob(this);
        } else {
            JOBSCHEDULER_LIFECYCLE_LOGGER.debug("Job[%s] skipped run as it is cancelled." ,getJobId());
        }
    }

    public void executeJob(JobRunTime job) {
        // beforeExecute sits outside the try block, so an exception it throws propagates to the
        // caller and afterExecute is never reached.
        beforeExecute();
        try {
            if (shouldExecute()) {
                execute();
            }
        } catch (Throwable ex) {
            JOBSCHEDULER_LIFECYCLE_LOGGER.error("Exception in executing Job[" + getJobId() + "]", ex);
            handleException(ex);
        }
        // afterExecute runs whether execute finished, threw, or was skipped by shouldExecute, but
        // not if handleException itself throws.
        afterExecute(job);
    }

    /**
     * Hook to check for pre-requisite before execution of the job
     */
    abstract void beforeExecute();

    /**
     * Hooks to verify if job can execute or not
     */
    abstract boolean shouldExecute();

    abstract void handleException(Throwable ex);

    abstract void execute();

    abstract void afterExecute(JobRunTime job);

    abstract void reset();

    abstract boolean markJobStatusScheduled();



    protected MoreObjects.ToStringHelper createStringHelper() {
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        return toStringHelper.omitNullValues();

    }
}
