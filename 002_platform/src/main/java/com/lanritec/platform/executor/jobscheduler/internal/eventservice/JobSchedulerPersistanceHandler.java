/*
 * Receives job scheduler events and writes one debug line for the job each event carries: its id,
 * this node, its status, the last run's start and end as instants, and the failure if there was
 * one. The handler itself stores nothing, and the session provider only names the node.
 */
package com.lanritec.platform.executor.jobscheduler.internal.eventservice;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.session.external.PRSessionProviderForModules;
import com.lanritec.platform.executor.jobscheduler.eventservice.JobSchedulerEvent;
import com.lanritec.platform.executor.jobscheduler.eventservice.JobSchedulerEventListener;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobRunTime;

/**
 * Keeps the outcome of each completed job run: this node's last run of the job (status, start, end,
 * failure), logged under the node's id.
 */
public class JobSchedulerPersistanceHandler implements JobSchedulerEventListener {
    private static final LogHelper oLog = new LogHelper("JobSchedulerLifecycle");
    private final PRSessionProviderForModules sessionProvider;

    public JobSchedulerPersistanceHandler(PRSessionProviderForModules aSessionProvider) {
        sessionProvider = aSessionProvider;
    }

    @Override
    public void handle(JobSchedulerEvent aEvent) {
        JobRunTime job = aEvent.getJob();
        // Missing run times print as null and a missing exception adds nothing, so a job that has
        // never run logs as "run null - null".
        oLog.debug("Job [%s] on node %s: %s, run %s - %s%s", job.getJobId(), sessionProvider.getNodeSingleton(), job.getStatus(),
                job.getLastRunStart() == null ? null : job.getLastRunStart().toInstant(), job.getLastRunEnd() == null ? null : job.getLastRunEnd().toInstant(),
                job.getLastRunException() == null ? "" : ", failed: " + job.getLastRunException());
    }
}
