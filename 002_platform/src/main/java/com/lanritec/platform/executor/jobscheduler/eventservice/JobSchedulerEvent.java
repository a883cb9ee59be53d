/*
 * Pairs an event type with the JobRunTime it concerns, for JobSchedulerEventListener.handle. Both
 * fields are final and set only in the constructor.
 */
package com.lanritec.platform.executor.jobscheduler.eventservice;

import com.lanritec.platform.executor.jobscheduler.scheduler.JobRunTime;

/**
 * An event of a scheduled job.
 */
public class JobSchedulerEvent {
    private final JobSchedulerEventType type;
    private final JobRunTime job;

    public JobSchedulerEvent(JobSchedulerEventType aType, JobRunTime aJob) {
        type = aType;
        job = aJob;
    }

    public JobSchedulerEventType getType() {
        return type;
    }

    public JobRunTime getJob() {
        return job;
    }
}
