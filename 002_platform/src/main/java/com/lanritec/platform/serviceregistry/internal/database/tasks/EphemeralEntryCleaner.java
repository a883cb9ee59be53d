/*
 * Batches timed-out session ids and clears their ephemeral key-value entries a few scheduler
 * intervals after they are reported. addSessions records the ids and arms a countdown, and each
 * shouldExecute call lowers it. execute runs once the countdown reaches zero, clears the whole
 * current batch through keyValueStorePersistence, and drops only the ids it cleared. A persistence
 * failure keeps the ids and rearms the countdown for a later retry.
 */
package com.lanritec.platform.serviceregistry.internal.database.tasks;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.serviceregistry.internal.database.KeyValueStorePersistence;
import com.lanritec.platform.serviceregistry.internal.database.PersistenceException;
import com.lanritec.platform.serviceregistry.internal.database.persistence.PrThreadAwareImplementation;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

public class EphemeralEntryCleaner implements Task{

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper log = new LogHelper(EphemeralEntryCleaner.class);

    public static final int ITERATIONS = 2;

    private final KeyValueStorePersistence keyValueStorePersistence;
    private final Set<String> sessionsToClean;
    /**
     * Counts the shouldExecute calls left before a run. A negative value means nothing is pending,
     * and shouldExecute leaves negative values unchanged.
     */
    private final AtomicInteger iterationsToExecute;

    @Inject
    public EphemeralEntryCleaner(@PrThreadAwareImplementation KeyValueStorePersistence keyValueStorePersistence) {
        this.keyValueStorePersistence = keyValueStorePersistence;
        this.sessionsToClean = Sets.newConcurrentHashSet();
        this.iterationsToExecute = new AtomicInteger(-1);
    }

    @Override
    public String getName() {
        return "Ephemeral entry cleaner";
    }

    @Override
    public void execute() throws Exception {
        String[] sessions = sessionsToClean.toArray(new String[]{});

        if (log.isWarnEnabled() && sessions.length > 0) {
            log.warn("Clearing ephemeral kvs entries for timed out sessions: %s", Arrays.toString(sessions));
        }

        try {
            keyValueStorePersistence.clearSessions(sessions);

            // Removes only the snapshot, so ids added while clearSessions ran stay for a later
            // run.
            sessionsToClean.removeAll(Sets.newHashSet(sessions));
        } catch (PersistenceException e) {
            log.error(e, "Could not clear session %s. WIll try again in the next interval", Arrays.toString(sessions));
            // Retry after ITERATIONS more intervals
            iterationsToExecute.set(ITERATIONS + 1);
        }

        // On success this moves -1 to -2, which is still idle. After a failure it turns the 3 set
        // above into 2, so the third following shouldExecute call retries.
        iterationsToExecute.decrementAndGet();
    }

    @Override
    public boolean shouldExecute() {
        // True only on the call that sees 0, which moves it to -1. After addSessions sets 2, the
        // calls see 2, 1 and then 0, so the third call triggers execute.
        return iterationsToExecute.getAndUpdate(operand -> operand >= 0 ? operand - 1 : operand) == 0;
    }

    void addSessions(String... sessions) {
        sessionsToClean.addAll(Arrays.asList(sessions));
        // A positive countdown is kept, so new ids don't postpone a pending run. At 0 or below the
        // countdown restarts at ITERATIONS.
        this.iterationsToExecute.getAndUpdate(operand -> operand > 0 ? operand : ITERATIONS);
    }

    @VisibleForTesting
    int getIterationsToExecute() {
        return iterationsToExecute.get();
    }

    @VisibleForTesting
    Set<String> getSessionsToClean() {
        return new HashSet<>(sessionsToClean);
    }
}
