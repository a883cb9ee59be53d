/*
 * Checks what each ticker type reads from a strategy built by a fresh injector. The coarse ticker
 * gives whole milliseconds expressed in nanoseconds, the daily ticker gives the start of the
 * current UTC day, and the system ticker is the shared instance that reads System.nanoTime. A
 * system property set before the strategy is built makes every type return the system ticker.
 */
package com.lanritec.platform.ticker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.lanritec.platform.PlatformModule;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** TICK-1: the ticker of each type, and the setting that forces the system ticker. */
class TickerStrategyImplTest {
    private static TickerStrategy strategy() {
        return Guice.createInjector(new PlatformModule()).getInstance(TickerStrategy.class);
    }

    @Test
    void eachTypeTicksAsItsNameSays() {
        TickerStrategy strategy = strategy();
        long coarse = strategy.getTicker(TickerType.COARSE_TICKER).read();
        // A reading of 3,000,000 ns (3 ms) passes this check, while 3,000,001 ns would fail it.
        assertEquals(0, coarse % TimeUnit.MILLISECONDS.toNanos(1));
        // Epoch seconds of UTC midnight times 1,000,000,000, so the daily ticker must read exactly
        // that many nanoseconds.
        long startOfDay = TimeUnit.SECONDS.toNanos(LocalDate.now(ZoneOffset.UTC).atStartOfDay(ZoneOffset.UTC).toEpochSecond());
        assertEquals(startOfDay, strategy.getTicker(TickerType.DAILY_TICKER).read());
        Ticker system = strategy.getTicker(TickerType.SYSTEM_TICKER);
        assertSame(SystemTicker.INSTANCE, system);
        long before = System.nanoTime();
        long read = system.read();
        assertTrue(read >= before && read <= System.nanoTime());
    }

    @Test
    void settingForcesTheSystemTicker() {
        // Set before strategy() builds the strategy and cleared in finally, so later tests see the
        // default behaviour again.
        System.setProperty("ticker/UseSystemTickerAlways", "true");
        try {
            TickerStrategy strategy = strategy();
            for (TickerType type : TickerType.values()) {
                assertSame(SystemTicker.INSTANCE, strategy.getTicker(type));
            }
        } finally {
            System.clearProperty("ticker/UseSystemTickerAlways");
        }
    }
}
