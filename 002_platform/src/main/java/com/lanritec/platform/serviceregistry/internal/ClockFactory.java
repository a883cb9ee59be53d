package com.lanritec.platform.serviceregistry.internal;

import java.time.Clock;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The registry's clock, adjusted to database time, and plain clocks for measuring durations.
 */
@Singleton
public class ClockFactory {
    private final AdjustingClock registryClock;

    @Inject
    public ClockFactory(AdjustingClock aRegistryClock) {
        registryClock = aRegistryClock;
    }

    public AdjustingClock getRegistryClock() {
        return registryClock;
    }

    public Clock create() {
        return Clock.systemUTC();
    }
}
