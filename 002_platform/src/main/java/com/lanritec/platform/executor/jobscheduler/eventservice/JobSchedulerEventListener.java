package com.lanritec.platform.executor.jobscheduler.eventservice;

/**
 * Handles events of scheduled jobs.
 */
public interface JobSchedulerEventListener {
    void handle(JobSchedulerEvent aEvent);
}
