package com.lanritec.platform.executor.jobscheduler.pattern;

import java.io.Serializable;
import java.util.Calendar;

/**
 * When a recurring job runs next.
 */
public interface RecurrencePattern extends Serializable {
    Calendar getNextRunTime();
}
