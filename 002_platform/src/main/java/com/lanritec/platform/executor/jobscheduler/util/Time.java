/*
 * Holds an immutable, serializable instant as epoch milliseconds. It is built from a Timer reading
 * or from a Calendar, and it turns back into a Calendar, an ISO-8601 string, or the time remaining
 * from the timer's now.
 */
package com.lanritec.platform.executor.jobscheduler.util;

import com.lanritec.platform.executor.jobscheduler.scheduler.internal.Timer;

import java.io.Serializable;
import java.time.Instant;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * A point in time of the scheduler, in milliseconds.
 */
public final class Time implements Serializable {
    private static final long serialVersionUID = 1L;
    private final long millis;

    private Time(long aMillis) {
        millis = aMillis;
    }

    public static Time getCurrentTime(Timer aTimer) {
        return new Time(aTimer.currentTimeMillis());
    }

    public static Time valueOf(Calendar aCalendar) {
        return new Time(aCalendar.getTimeInMillis());
    }

    /** The time from the timer's now until this time (negative when past). */
    public long getTimeLeft(Timer aTimer, TimeUnit aUnit) {
        // TimeUnit.convert truncates toward zero: 1,999 ms left in SECONDS gives 1, and -500 ms
        // gives 0, so a just-past time can read as zero.
        return aUnit.convert(millis - aTimer.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    public Calendar toCalendar() {
        // The Calendar uses the default time zone and locale; only the instant is carried over.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    @Override
    public String toString() {
        // Prints the instant in UTC as an ISO-8601 string ending in Z, whatever the default zone.
        return Instant.ofEpochMilli(millis).toString();
    }
}
