/*
 * Forwards the job id of each event it is given to the start-up job utilities, marking that job as
 * completed; it keeps no other state.
 */
package com.lanritec.platform.executor.jobscheduler.internal.eventservice;

import com.lanritec.pegarules.session.external.StartupJobUtils;
import com.lanritec.platform.executor.jobscheduler.eventservice.JobSchedulerEvent;
import com.lanritec.platform.executor.jobscheduler.eventservice.JobSchedulerEventListener;

/**
 * Records that a start-up job completed.
 */
public class StartupJobCompletedHandler implements JobSchedulerEventListener {
    private final StartupJobUtils startupJobs;

    public StartupJobCompletedHandler(StartupJobUtils aStartupJobs) {
        startupJobs = aStartupJobs;
    }

    @Override
    public void handle(JobSchedulerEvent aEvent) {
        // If the event has no job, this throws NullPointerException and nothing is recorded.
        startupJobs.startupJobCompleted(aEvent.getJob().getJobId());
    }
}
