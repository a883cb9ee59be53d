/*
 * After each job run, logs one info line with the job's name, "successfully" or "with a failure"
 * according to the context's completion flag, and the elapsed milliseconds.
 */
package com.lanritec.platform.executor.jobscheduler.internal.execution.handlers;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.platform.executor.PostExecutionHandler;
import com.lanritec.platform.executor.jobscheduler.internal.execution.JSExecutionContext;

/**
 * Logs each job run's usage: the job, its outcome and its time.
 */
public class JobSchedulerUsageMonitor implements PostExecutionHandler<JSExecutionContext> {
    private static final LogHelper oLog = new LogHelper("JobSchedulerUsage");

    @Override
    public void afterExecution(JSExecutionContext aContext) {
        // If the context has not been closed yet, the time shows as -1 ms.
        oLog.info("Job Scheduler '%s' ran %s in %d ms", aContext.getJobScheduleConfig().getName(),
                aContext.isCompletedSuccessfully() ? "successfully" : "with a failure", aContext.getElapsedMillis());
    }
}
