/*
 * Turns a schedule page into a recurrence pattern that repeats several times a day. The interval
 * comes from pyStartHour and the unit from pyTimeUnitOptions, and the factory supplies an hourly,
 * minute or seconds pattern. Second intervals below the minimum are raised with a warning, and an
 * unrecognised unit throws JobSchedulerConfigException.
 */
package com.lanritec.platform.executor.jobscheduler.internal.scheduletype;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.platform.executor.jobscheduler.internal.config.JobSchedulerConfigException;
import com.lanritec.platform.executor.jobscheduler.internal.config.TimeUnitOptions;
import com.lanritec.platform.executor.jobscheduler.pattern.RecurrencePattern;
import com.lanritec.platform.executor.jobscheduler.pattern.RecurrencePatternFactory;

public class MultipleTimesDaySchedule implements JobSchedule {
    private static final String VERSION = "$Id$";
    private static final LogHelper LOGGER = new LogHelper("RecurrencePattern");

    /*
     * Shortest accepted interval for second-based recurrence; smaller values are raised to it.
     */
    @VisibleForTesting
    static final int MIN_SECONDS_INTERVAL = 5;

    private final RecurrencePattern rPattern;
    private final int scheduleInterval;
    private final String timeUnitOptions;

    public MultipleTimesDaySchedule(String jobName, ClipboardPage pattern, RecurrencePatternFactory recurrencePatternFactory)
            throws JobSchedulerConfigException {
        // Counts in whatever unit pyTimeUnitOptions names, not always hours.
        int interval = pattern.getInteger("pyStartHour");
        timeUnitOptions = pattern.getString("pyTimeUnitOptions");

        // Comparing from the constant side means a null unit matches nothing and ends in the
        // exception below.
        if (TimeUnitOptions.HOUR.getValue().equals(timeUnitOptions)) {
            this.rPattern = recurrencePatternFactory.getHourlyPattern(interval, jobName);
        } else if (TimeUnitOptions.MINUTES.getValue().equals(timeUnitOptions)) {
            this.rPattern = recurrencePatternFactory.getMinutePattern(interval, jobName);
        } else if (TimeUnitOptions.SECONDS.getValue().equals(timeUnitOptions)) {
            // Example: an interval of 2 seconds logs a warning and runs every 5 seconds, and
            // getStartHour then returns 5.
            if (interval < MIN_SECONDS_INTERVAL) {
                LOGGER.warn("[%s] Recurrence interval can't be shorter then %d seconds.", jobName, MIN_SECONDS_INTERVAL);
                interval = MIN_SECONDS_INTERVAL;
            }
            this.rPattern = recurrencePatternFactory.getSecondsPattern(interval, jobName);
        } else {
            throw new JobSchedulerConfigException(String.format("[%s] Unable to identify time Unit Option: %s", jobName, timeUnitOptions));
        }
        // Stores the interval the pattern was built with, after any raise to the minimum.
        this.scheduleInterval = interval;
    }

    /**
     * Returns the interval in the configured unit, read with getTimeUnitOptions.
     */
    public int getStartHour() {
        return scheduleInterval;
    }

    public String getTimeUnitOptions() {
        return timeUnitOptions;
    }

    @Override
    public RecurrencePattern getRecurrence() {
        return this.rPattern;
    }
    
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("time-unit-options", timeUnitOptions)
            .add("schedule-interval", scheduleInterval)
            .toString();
    }
}
