/*
 * Wraps a recurring job so that each completion is announced and the next run is queued. After a
 * run it sends JOB_COMPLETED and then takes the pattern the store holds for the job id, falling
 * back to the pattern given at construction. It schedules again only when that pattern exists, the
 * job is not cancelled, the scheduler is running, and the store still maps the id to this very run
 * object. That last check and the schedule call both happen under the per-id lock from
 * LockSpportUtil.
 */
package com.lanritec.platform.executor.jobscheduler.scheduler.internal;

import com.lanritec.platform.executor.jobscheduler.eventservice.JobSchedulerEvent;
import com.lanritec.platform.executor.jobscheduler.eventservice.JobSchedulerEventType;
import com.lanritec.platform.executor.jobscheduler.pattern.RecurrencePattern;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobRunTime;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobStatus;

import java.util.Calendar;

/**
 * A job on a recurrence pattern: after each run it reports the completion and, unless cancelled or
 * replaced in the store, schedules its next run on the pattern the store holds for it (a reschedule
 * replaces it there).
 */
class ScheduledJobDecorator extends JobDecorator {
    private static final long serialVersionUID = 1L;
    private final RecurrencePattern recurrencePattern;
    /**
     * Transient, like the store and lock support below: only the pattern is written when the
     * decorator is serialized.
     */
    private final transient SchedulerServiceImpl scheduler;
    private final transient JobStore jobStore;
    private final transient LockSpportUtil lockSupport;

    ScheduledJobDecorator(JobExecutionTemplate aJob, RecurrencePattern aPattern, SchedulerServiceImpl aScheduler, JobStore aJobStore,
            LockSpportUtil aLockSupport) {
        super(aJob);
        recurrencePattern = aPattern;
        scheduler = aScheduler;
        jobStore = aJobStore;
        lockSupport = aLockSupport;
    }

    @Override
    void afterExecute(JobRunTime job) {
        super.afterExecute(job);
        scheduler.notify(new JobSchedulerEvent(JobSchedulerEventType.JOB_COMPLETED, job));
        RecurrencePattern next = currentPattern();
        // The completion event has already been sent, so it goes out even when no next run
        // follows, for example when neither the store nor the constructor supplied a pattern.
        if (next == null || isCancelled() || scheduler.isShutdown()) {
            return;
        }
        // Closing the lock in try-with-resources lowers its use count, and the last user removes
        // the job id's entry from the lock map.
        try (LockSpportUtil.LockObject lock = lockSupport.LockFor(getJobId())) {
            synchronized (lock) {
                // Identity (==), not equals: a job that was replaced or removed in the store
                // yields another object or null, so the old run stops recurring.
                if (jobStore.retrieveJobByJobId(getJobId()) == job) {
                    scheduler.schedule(job, next);
                }
            }
        }
    }

    /**
     * The stored pattern wins, so a rescheduled pattern takes effect from the next run.
     */
    private RecurrencePattern currentPattern() {
        RecurrencePattern stored = jobStore.getRecurrencePattern(getJobId());
        return stored != null ? stored : recurrencePattern;
    }

    @Override
    public Calendar getNextRunStart() {
        RecurrencePattern pattern = currentPattern();
        return pattern == null ? null : pattern.getNextRunTime();
    }

    @Override
    public boolean isJobRunning() {
        // SCHEDULED counts as running, so a job waiting for its next run reports true.
        return JobStatus.RUNNING == getStatus() || JobStatus.SCHEDULED == getStatus();
    }
}
