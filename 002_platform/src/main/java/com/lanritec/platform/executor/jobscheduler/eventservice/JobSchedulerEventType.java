package com.lanritec.platform.executor.jobscheduler.eventservice;

/**
 * What happened to a scheduled job.
 */
public enum JobSchedulerEventType {
    STARTUP_JOB_STARTED, STARTUP_JOB_COMPLETED, JOB_COMPLETED
}
