/*
 * After a job run that was not marked successful, raises one alert through the alert service under
 * the job's name. Successful runs produce nothing.
 */
package com.lanritec.platform.executor.jobscheduler.internal.execution.handlers;

import com.lanritec.platform.executor.PostExecutionHandler;
import com.lanritec.platform.executor.jobscheduler.internal.JobSchedulerAlertService;
import com.lanritec.platform.executor.jobscheduler.internal.execution.JSExecutionContext;

/**
 * Raises an alert for a job run that did not complete, for the diagnostics.
 */
public class PdcSupportHandler implements PostExecutionHandler<JSExecutionContext> {
    private final JobSchedulerAlertService alertService;

    public PdcSupportHandler(JobSchedulerAlertService aAlertService) {
        alertService = aAlertService;
    }

    @Override
    public void afterExecution(JSExecutionContext aContext) {
        // Any run never flagged by setCompletedSuccessfully counts, even one that ended without an
        // exception. Example message: "Activity X did not complete after 1500 ms".
        if (!aContext.isCompletedSuccessfully()) {
            alertService.alert(aContext.getJobScheduleConfig().getName(), "Activity " + aContext.getJobScheduleConfig().getActivityName()
                    + " did not complete after " + aContext.getElapsedMillis() + " ms");
        }
    }
}
