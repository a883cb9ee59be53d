package com.lanritec.platform.ticker;

import java.util.concurrent.TimeUnit;

/**
 * The wall clock rounded down to whole intervals, read as nanoseconds: it moves once per interval.
 */
public final class CustomIntervalTicker implements Ticker {
    public static final CustomIntervalTicker DAILY = new CustomIntervalTicker(TimeUnit.DAYS.toMillis(1));

    private final long intervalMillis;

    private CustomIntervalTicker(long aIntervalMillis) {
        intervalMillis = aIntervalMillis;
    }

    @Override
    public long read() {
        long now = System.currentTimeMillis();
        return TimeUnit.MILLISECONDS.toNanos(now - Math.floorMod(now, intervalMillis));
    }
}
