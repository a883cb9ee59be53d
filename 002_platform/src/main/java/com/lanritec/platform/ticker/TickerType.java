package com.lanritec.platform.ticker;

/**
 * The kinds of ticker: precise, coarse (millisecond steps) and daily (day steps).
 */
public enum TickerType {
    SYSTEM_TICKER, COARSE_TICKER, DAILY_TICKER
}
