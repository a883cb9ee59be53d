package com.lanritec.platform.executor.jobscheduler.internal.scheduletype;

import com.lanritec.platform.executor.jobscheduler.pattern.RecurrencePattern;

/**
 * A job rule's schedule: when it recurs.
 */
public interface JobSchedule {
    RecurrencePattern getRecurrence();
}
