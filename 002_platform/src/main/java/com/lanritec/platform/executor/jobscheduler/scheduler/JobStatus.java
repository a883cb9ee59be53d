package com.lanritec.platform.executor.jobscheduler.scheduler;

/**
 * The run-time states of a scheduled job.
 */
public enum JobStatus {
    NEW, SCHEDULED, RUNNING, COMPLETED, FAILED, CANCELLED
}
