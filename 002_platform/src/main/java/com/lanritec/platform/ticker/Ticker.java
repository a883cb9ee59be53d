package com.lanritec.platform.ticker;

/**
 * A source of time readings in nanoseconds.
 */
public interface Ticker {
    long read();
}
