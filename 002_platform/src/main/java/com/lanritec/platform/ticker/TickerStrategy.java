package com.lanritec.platform.ticker;

/**
 * Picks the ticker for a kind of time reading.
 */
public interface TickerStrategy {
    Ticker getTicker(TickerType tickerType);
}
