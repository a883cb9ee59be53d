/*
 * Builds interval recurrence patterns. Each factory method converts its count to milliseconds and
 * wraps it with the shared timer and the job's name. The pattern computes each next run as the
 * timer's current time plus the interval. Runs are therefore spaced from whenever the next time is
 * asked for, not kept on a fixed clock grid.
 */
package com.lanritec.platform.executor.jobscheduler.pattern;

import com.lanritec.platform.executor.jobscheduler.scheduler.internal.Timer;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * Makes the recurrence patterns of job schedules: every so many hours, minutes or seconds, counted
 * from the time the next run is asked for.
 */
public class RecurrencePatternFactory {
    private final Timer timer;

    @Inject
    public RecurrencePatternFactory(Timer aTimer) {
        timer = aTimer;
    }

    public RecurrencePattern getHourlyPattern(int aHours, String aJobName) {
        // TimeUnit conversion saturates instead of overflowing: for example, 2 hours becomes
        // 7,200,000 ms. A count of zero gives a next run equal to the current time.
        return new IntervalPattern(timer, TimeUnit.HOURS.toMillis(aHours), aJobName);
    }

    public RecurrencePattern getMinutePattern(int aMinutes, String aJobName) {
        return new IntervalPattern(timer, TimeUnit.MINUTES.toMillis(aMinutes), aJobName);
    }

    public RecurrencePattern getSecondsPattern(int aSeconds, String aJobName) {
        return new IntervalPattern(timer, TimeUnit.SECONDS.toMillis(aSeconds), aJobName);
    }

    /** A run every interval after now. */
    public static final class IntervalPattern implements RecurrencePattern {
        private static final long serialVersionUID = 1L;
        /**
         * This field is not serialized with the pattern; only the interval and the job name are.
         */
        private final transient Timer timer;
        private final long intervalMillis;
        private final String jobName;

        IntervalPattern(Timer aTimer, long aIntervalMillis, String aJobName) {
            timer = aTimer;
            intervalMillis = aIntervalMillis;
            jobName = aJobName;
        }

        @Override
        public Calendar getNextRunTime() {
            Calendar next = Calendar.getInstance();
            // Example: with the timer at 1,000,000 ms and a 5-minute interval of 300,000 ms, the
            // next run is at 1,300,000 ms, returned in a default-zone Calendar.
            next.setTimeInMillis(timer.currentTimeMillis() + intervalMillis);
            return next;
        }

        @Override
        public String toString() {
            return "IntervalPattern[" + jobName + ", every " + intervalMillis + " ms]";
        }
    }
}
