package com.lanritec.platform.ticker;

/**
 * The system's precise, monotonic nanosecond clock.
 */
public enum SystemTicker implements Ticker {
    INSTANCE;

    @Override
    public long read() {
        return System.nanoTime();
    }
}
