/*
 * Wraps a job that runs once at start-up. It sends STARTUP_JOB_STARTED after the base before-hook
 * and STARTUP_JOB_COMPLETED after the base after-hook, and it never schedules a further run.
 */
package com.lanritec.platform.executor.jobscheduler.scheduler.internal;

import com.lanritec.platform.executor.jobscheduler.eventservice.JobSchedulerEvent;
import com.lanritec.platform.executor.jobscheduler.eventservice.JobSchedulerEventType;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobRunTime;

/**
 * A job that runs once at start-up; its start and its completion are reported as events.
 */
class StartupJobDecorator extends JobDecorator {
    private static final long serialVersionUID = 1L;
    private final transient SchedulerServiceImpl scheduler;

    StartupJobDecorator(JobExecutionTemplate aJob, SchedulerServiceImpl aScheduler) {
        super(aJob);
        scheduler = aScheduler;
    }

    @Override
    void beforeExecute() {
        super.beforeExecute();
        // The start event carries this decorator, while the completion event carries the job
        // passed to afterExecute.
        scheduler.notify(new JobSchedulerEvent(JobSchedulerEventType.STARTUP_JOB_STARTED, this));
    }

    @Override
    void afterExecute(JobRunTime job) {
        super.afterExecute(job);
        scheduler.notify(new JobSchedulerEvent(JobSchedulerEventType.STARTUP_JOB_COMPLETED, job));
    }
}
