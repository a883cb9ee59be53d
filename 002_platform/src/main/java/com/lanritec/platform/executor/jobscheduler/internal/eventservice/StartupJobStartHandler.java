/*
 * Forwards the job id of each event it is given to the start-up job utilities as started. It is
 * the counterpart of StartupJobCompletedHandler, which marks the same id completed.
 */
package com.lanritec.platform.executor.jobscheduler.internal.eventservice;

import com.lanritec.pegarules.session.external.StartupJobUtils;
import com.lanritec.platform.executor.jobscheduler.eventservice.JobSchedulerEvent;
import com.lanritec.platform.executor.jobscheduler.eventservice.JobSchedulerEventListener;

/**
 * Records that a start-up job started.
 */
public class StartupJobStartHandler implements JobSchedulerEventListener {
    private final StartupJobUtils startupJobs;

    public StartupJobStartHandler(StartupJobUtils aStartupJobs) {
        startupJobs = aStartupJobs;
    }

    @Override
    public void handle(JobSchedulerEvent aEvent) {
        // If the event has no job, this throws NullPointerException before anything is recorded.
        startupJobs.startupJobStarted(aEvent.getJob().getJobId());
    }
}
