/*
 * Deletes timed-out sessions and the ephemeral entries of failed sessions when the task executor
 * asks, at most once per minute by the registry clock. shouldExecute compares the registry clock
 * with the start of the last run, and execute records that start before it deletes anything.
 */
package com.lanritec.platform.serviceregistry.internal.database.tasks;

import com.lanritec.platform.serviceregistry.internal.ClockFactory;
import com.lanritec.platform.serviceregistry.internal.database.KeyValueStorePersistence;
import com.lanritec.platform.serviceregistry.internal.database.RegistryPersistence;
import com.lanritec.platform.serviceregistry.internal.database.persistence.PrThreadAwareImplementation;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;

import javax.inject.Inject;

/**
 * Once a minute deletes the sessions that timed out, and the ephemeral entries of sessions that
 * timed out or are gone.
 */
public class FailedServiceCleaner implements Task {
    static final Duration INTERVAL = Duration.ofMinutes(1);

    private final RegistryPersistence registryPersistence;
    private final KeyValueStorePersistence keyValueStorePersistence;
    private final Clock clock;
    /**
     * Starts at Instant.MIN so that the first check passes; adding one minute to MIN stays in
     * range.
     */
    private volatile Instant lastRun = Instant.MIN;

    @Inject
    public FailedServiceCleaner(@PrThreadAwareImplementation RegistryPersistence aRegistryPersistence,
                                @PrThreadAwareImplementation KeyValueStorePersistence aKeyValueStorePersistence, ClockFactory aClockFactory) {
        registryPersistence = aRegistryPersistence;
        keyValueStorePersistence = aKeyValueStorePersistence;
        clock = aClockFactory.getRegistryClock();
    }

    @Override
    public String getName() {
        return "Failed service cleaner";
    }

    @Override
    public void execute() throws Exception {
        // Recorded before the deletes, so a run that throws still waits a full interval before the
        // next attempt.
        lastRun = clock.instant();
        keyValueStorePersistence.clearFailedSessions();
        registryPersistence.clearFailedSessions();
    }

    @Override
    public boolean shouldExecute() {
        // Strictly after: with lastRun at 12:00:00, the check first passes once the clock is past
        // 12:01:00.
        return clock.instant().isAfter(lastRun.plus(INTERVAL));
    }
}
