/*
 * Defines how jobs are scheduled on this node. Each is handed back as a JobRunTime handle, except
 * by scheduleOneTimeRun, which returns nothing. Jobs are later addressed by id to reschedule or
 * cancel them, and listeners are registered per event type.
 */
package com.lanritec.platform.executor.jobscheduler.scheduler;

import com.lanritec.platform.executor.jobscheduler.eventservice.JobSchedulerEventListener;
import com.lanritec.platform.executor.jobscheduler.eventservice.JobSchedulerEventType;
import com.lanritec.platform.executor.jobscheduler.pattern.RecurrencePattern;

/**
 * Schedules jobs on this node.
 */
public interface SchedulerService {
    void scheduleOneTimeRun(Job job);

    JobRunTime scheduleAtStartup(Job job);

    JobRunTime schedule(Job job, RecurrencePattern recurrencePattern);

    JobRunTime scheduleAtClusterLevel(Job job, RecurrencePattern recurrencePattern);

    void reSchedule(String jobID, RecurrencePattern recurrencePattern);

    void cancelJob(String jobId);

    void shutDown();

    void awaitTerminationAfterShutdown();

    boolean isShutdown();

    void registerListener(JobSchedulerEventType type, JobSchedulerEventListener handler);
}
