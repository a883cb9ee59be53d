package com.lanritec.platform.ticker;

import java.util.concurrent.TimeUnit;

/**
 * The wall clock in whole milliseconds, read as nanoseconds: cheap, and it moves in millisecond steps.
 */
public enum CoarseTicker implements Ticker {
    INSTANCE;

    @Override
    public long read() {
        return TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());
    }
}
