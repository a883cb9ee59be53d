/*
 * Keeps the registry entries of sessions registered on this node alive by periodically touching
 * them in RegistryPersistence, and falls back to safe mode when that keeps failing. register and
 * unregister derive the stable beat from the shortest service timeout divided by STEP, capped at
 * DEFAULT_BEAT, and the unstable beat as a third of that. The scheduler asks shouldExecute, which
 * waits beatInterval after lastRun. execute then hands the touch to heartbeatExecutor and waits
 * with a timeout. As beats succeed or fail, execute moves status between HEALTHY,
 * ENTERING_SAFE_MODE and UNHEALTHY and switches beatInterval among the stable, unstable and
 * doubled stable beats.
 */
package com.lanritec.platform.serviceregistry.internal.database.tasks;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.Uninterruptibles;
import com.lanritec.pegarules.exec.external.timers.EnvironmentDiagnostics;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.serviceregistry.ServiceDefinition;
import com.lanritec.platform.serviceregistry.internal.AdjustingClock;
import com.lanritec.platform.serviceregistry.internal.ClockFactory;
import com.lanritec.platform.serviceregistry.internal.database.PersistenceException;
import com.lanritec.platform.serviceregistry.internal.database.PlatformSession;
import com.lanritec.platform.serviceregistry.internal.database.RegistryPersistence;
import com.lanritec.platform.serviceregistry.internal.database.persistence.DatabaseTimeProvider;
import com.lanritec.platform.serviceregistry.internal.database.persistence.PrThreadAwareImplementation;
import com.lanritec.platform.serviceregistry.session.Session;
import com.lanritec.platform.serviceregistry.session.SessionException;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

/**
 * Updates the heartbeat of the services that this node registered
 */
public class Heartbeat implements Task {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper log = new LogHelper(Heartbeat.class);

    /**
     * Default and upper bound for the stable beat: register only lowers it, and unregister caps
     * recalculated values at this.
     */
    static final Duration DEFAULT_BEAT = Duration.ofSeconds(30);
    /**
     * The factor to divide the stable beat to create the unstable beat. i.e. stable beat = 120 seconds -> unstable beat = 40 seconds
     */
    public static final long STEP = 3;

    private final RegistryPersistence registryPersistence;
    private final TopologyChangedDetector topologyChangedDetector;
    private final AdjustingClock clock;
    private final Clock timer;
    private final DatabaseTimeProvider databaseTimeProvider;
    private final ExecutorService heartbeatExecutor;

    /**
     * Sessions keyed by session id. execute works on a copy taken at its start, while unregister,
     * the re-register lookup and the topology refresh read the live map.
     */
    private final Map<String, PlatformSession> sessions;
    /**
     * The shortest interval over the registered sessions, at most DEFAULT_BEAT. It is the normal
     * wait between beats.
     */
    private final AtomicReference<Duration> stableBeat;
    /**
     * The stable beat divided by STEP with a one-second floor. It is used after a failed beat so
     * that retries come sooner.
     */
    private final AtomicReference<Duration> unstableBeat;
    /**
     * The wait shouldExecute currently applies after lastRun: the stable beat, the unstable beat,
     * or twice the stable beat before recovery.
     */
    private volatile Duration beatInterval;
    private volatile Instant lastRun;
    /**
     * Consecutive failed beats, reset by a successful touch and when safe mode is entered.
     */
    private int failedAttempts;
    private STATUS status;

    @Inject
    public Heartbeat(@PrThreadAwareImplementation RegistryPersistence registryPersistence,
                     TopologyChangedDetector topologyChangedDetector,
                     ClockFactory clockFactory,
                     DatabaseTimeProvider databaseTimeProvider,
                     @HeartbeatExecutor ExecutorService heartbeatExecutor) {
        this.registryPersistence = registryPersistence;
        this.topologyChangedDetector = topologyChangedDetector;
        this.clock = clockFactory.getRegistryClock();
        this.timer = clockFactory.create();
        this.databaseTimeProvider = databaseTimeProvider;
        this.heartbeatExecutor = heartbeatExecutor;

        this.sessions = new ConcurrentHashMap<>();
        this.stableBeat = new AtomicReference<>(DEFAULT_BEAT);
        this.unstableBeat = new AtomicReference<>(stableBeat.get().dividedBy(STEP));
        this.beatInterval = stableBeat.get();
        this.lastRun = Instant.MIN;
        this.failedAttempts = 0;
        this.status = STATUS.HEALTHY;
    }

    @Override
    public String getName() {
        return "Heartbeat";
    }

    /**
     * Update the last heartbeat of all services
     */
    @Override
    public void execute() {
        // Snapshot, so sessions added or removed during the beat don't change what is touched or
        // notified.
        ImmutableMap<String, PlatformSession> toUpdate = ImmutableMap.copyOf(sessions);

        try {
            // This run comes right after safe mode was entered. It only lengthens the wait to
            // twice the stable beat and marks the status UNHEALTHY, without touching anything.
            // With a 30s stable beat that gives a 60s pause.
            if (status == STATUS.ENTERING_SAFE_MODE) {
                // Wait a longer interval before attempting to recover
                beatInterval = stableBeat.get().multipliedBy(2);
                log.error("Service registry is now unhealthy. Recovery attempt in [%s] seconds", beatInterval.getSeconds());
                status = STATUS.UNHEALTHY;
                return;
            }
            if (status == STATUS.UNHEALTHY) {
                // Try to recover
                log.infoForced("Attempting to recover the heartbeat");
                // Restores the normal wait, so a failed recovery is retried one stable beat later.
                beatInterval = stableBeat.get();
            }

            // With nothing to touch, the status stays as it is, including UNHEALTHY.
            if (toUpdate.isEmpty()) {
                return;
            }

            boolean flatlined = false;
            if(log.isInfoEnabled()) {
                log.info("Heartbeat for sessions: %s", toUpdate.keySet());
            }

            if(heartbeatExecutor.isShutdown()){
                log.info("Ignoring heartbeat since it was shutdown");
                return;
            }

            // get waits one second more than the interval: with a 30s beat it gives up after
            // 31000ms.
            long timeout = beatInterval.toMillis();
            long beforeUpdatingHeartbeat = timer.millis();

            Future<?> future = heartbeatExecutor.submit(() -> heartbeat(toUpdate));

            long heartbeatDuration = -1;
            try {
                future.get(timeout + 1000L, TimeUnit.MILLISECONDS);
            }catch (TimeoutException e) {
                log.error("Current heartbeat is taking longer than [%s]ms. Creating a thread dump...", timeout);
                dumpThreadInfoWithLocks();
                flatlined = true;

                // Wait until the other thread is finished one way or another to make sure only one heartbeat is ongoing
                // on the database
                try {
                    future.get();
                }catch (Exception ex){
                    log.error("Exception during heartbeat while it took longer than its interval", ex);
                }
            } finally {
                // Measured whether the beat finished, failed or overran. An ExecutionException
                // from the first get skips the flatlined check and goes to the outer catch.
                heartbeatDuration = timer.millis() - beforeUpdatingHeartbeat;
                log.info("Heartbeat took [%s]ms", heartbeatDuration);
            }

            if(flatlined){
                // We only can get here if our other threads is stuck
                this.failedAttempts = 3;
                throw new IllegalStateException(String.format("Updating heartbeat took [%s]ms which is more than the heartbeat interval of [%s]ms", heartbeatDuration, timeout));
            }

            // If we recovered
            if (status == STATUS.UNHEALTHY) {
                log.infoForced("Heartbeat has been restored. The last beat took [%s]ms. Recovering sessions [%s]", heartbeatDuration, toUpdate.keySet());
                status = STATUS.HEALTHY;

                for(Map.Entry<String, PlatformSession> entry : toUpdate.entrySet()) {
                    entry.getValue().onSafeModeExit();
                }
            }
        } catch (Throwable t) {
            // Checks the live map, not the snapshot: a failure after all sessions have
            // unregistered is dropped without changing the status.
            if (sessions.isEmpty()) {
                // This node has not registered any services, ignore
                return;
            }

            // A failed recovery leaves the status UNHEALTHY and beatInterval at the stable beat
            // set above, so recovery is retried every stable beat.
            if (status == STATUS.UNHEALTHY) {
                log.error("Failed to recover the heartbeat, will try again in [%s] seconds", stableBeat.get().getSeconds(), t);
                failedAttempts = 0;
                return;
            }

            // Retry sooner: with a 30s stable beat the next attempt comes 10s later.
            beatInterval = unstableBeat.get();
            failedAttempts++;

            // STEP is also the failure threshold, so the third consecutive failure enters safe
            // mode.
            if(failedAttempts >= STEP) {
                log.error(t, "Too many failed heartbeats... entering safe mode on sessions %s. Will attempt to recover in %s seconds", sessions.keySet(), stableBeat.get().multipliedBy(2).getSeconds());
                status = STATUS.ENTERING_SAFE_MODE;
                // The next run, one stable beat later, takes the ENTERING_SAFE_MODE branch at the
                // top.
                beatInterval = stableBeat.get();

                for(PlatformSession session: toUpdate.values()) {
                    session.onSafeMode();
                }

                // Blocks the calling thread, polling once a second, until no snapshot session
                // reports runningSafeMode, the executor is shut down or the thread is interrupted.
                // In TaskExecutor the later tasks wait meanwhile.
                while(toUpdate.values().stream().anyMatch(PlatformSession::runningSafeMode) && !heartbeatExecutor.isShutdown() && !Thread.currentThread().isInterrupted()) {
                    log.info("Waiting for sessions to enter safe mode");
                    Uninterruptibles.sleepUninterruptibly(1, TimeUnit.SECONDS);
                }
                log.infoForced("All sessions entered safe mode");
                failedAttempts = 0;
            } else {
                log.error(t, "Could not update last seen time for sessions %s. Will try again in %s", sessions.keySet(), beatInterval);
            }
        } finally {
            // Set on every path, including early returns and failures, so shouldExecute measures
            // the next wait from this run.
            lastRun = clock.instant();
        }
    }

    /**
     * Runs on heartbeatExecutor. It adjusts the registry clock from databaseTimeProvider, touches
     * every snapshot session by id, and re-registers the services that persistence reports as not
     * updated. A full success resets the beat to stable and failedAttempts to zero. Persistence
     * and session errors become an IllegalStateException, which future.get passes to execute
     * wrapped.
     */
    private void heartbeat(ImmutableMap<String, PlatformSession> toUpdate) {
        try {
            checkProbes();
            clock.adjustTo(databaseTimeProvider.get());

            ImmutableList<ServiceDefinition> notUpdated = registryPersistence.touch(toUpdate.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getServiceDefinition())));
            reRegisterNotUpdatedServices(notUpdated);

            //reset beat to stable
            beatInterval = stableBeat.get();
            failedAttempts = 0;

            // The refresh uses the live session ids, not the snapshot.
            if (topologyChangedDetector.shouldRefresh()) {
                topologyChangedDetector.refreshTopology(sessions.keySet());
            }
        } catch (PersistenceException | SessionException e) {
            throw new IllegalStateException("Could not update heartbeat", e);
        }
    }

    /**
     * Test hooks read from system properties. service-registry.heartbeat.fail set to true makes
     * the beat throw. service-registry.heartbeat.delay sleeps that many seconds: 40 sleeps
     * 40000ms, which overruns a 30s beat and hits the timeout path in execute.
     */
    private void checkProbes() {
        boolean fail = Boolean.parseBoolean(System.getProperty("service-registry.heartbeat.fail"));
        if (fail) {
            throw new IllegalStateException("Requested to fail");
        }
        String sleepSeconds = System.getProperty("service-registry.heartbeat.delay");
        if (StringUtils.isNotBlank(sleepSeconds)) {
            try {
                log.warnForced("Heartbeat sleeping for %s seconds", sleepSeconds);
                Thread.sleep(1_000 * Long.parseLong(sleepSeconds));
            } catch (InterruptedException e) {
                // Restores the interrupt flag before rethrowing.
                Thread.currentThread().interrupt();
                throw Throwables.propagate(e);
            } catch (Exception e) {
                log.debug("Exceptions while delaying the heartbeat", e);
            }
        }
    }

    private void dumpThreadInfoWithLocks() {
        // Any error is logged and swallowed, so the timeout handling in execute continues.
        try {
            EnvironmentDiagnostics.requestThreadDump();
        } catch(Throwable t){
            log.error(t, "Exception occurred while dumping thread info");
        }
    }

    public boolean isHealthy() {
        // Also true during ENTERING_SAFE_MODE.
        return status != STATUS.UNHEALTHY;
    }

    /**
     * For each definition that was not updated, findAny picks one live session with an equal
     * definition. Definitions with no session, and invalidated sessions, are skipped.
     */
    private void reRegisterNotUpdatedServices(ImmutableList<ServiceDefinition> notUpdated) throws SessionException {
        for (ServiceDefinition service : notUpdated) {
            Optional<PlatformSession> session = sessions.values().stream()
                    .filter(s -> s.getServiceDefinition().equals(service))
                    .findAny();
            if (session.isPresent() && !session.get().isInvalidated()) {
                log.error("Missing service %s was not updated during heartbeat. Will re-register it", service);
                session.get().reRegister();
            }
        }
    }

    /**
     * Register a new session
     *
     * @param session the session to register
     */
    public void register(PlatformSession session) {
        // A 90s service timeout gives 30s. A 2s timeout gives under 1s and is raised to 1s.
        Duration interval = getInterval(session.getServiceDefinition().getTimeout());
        // Only ever lowers the stable beat: a 60s timeout makes it 20s, while a 120s timeout (40s)
        // leaves it at 30s.
        stableBeat.updateAndGet(minDuration(interval));
        updateUnstableBeat();
        sessions.put(session.getId(), session);
        // The detector is told of each interval here and released from it in unregister.
        topologyChangedDetector.consider(interval);
        log.info("Registered new session [%s], beat set to [%s]", session.getId(), stableBeat);
    }

    private void updateUnstableBeat() {
        // Ignores the previous value and recomputes from stableBeat: a 30s stable beat gives 10s,
        // and a 1s stable beat gives 1s.
        unstableBeat.updateAndGet(d -> {
            Duration newValue = stableBeat.get().dividedBy(STEP);
            return newValue.minusSeconds(1).isNegative() ? Duration.ofSeconds(1) : newValue;
        });
    }

    /**
     * Unregister a session
     *
     * @param sessionId the session to remove
     */
    public void unregister(String sessionId) {
        Session removed = sessions.remove(sessionId);

        // The beat is recalculated only when the removed session's interval equals the current
        // stable beat. Otherwise another session or DEFAULT_BEAT sets it.
        if (removed != null && stableBeat.get().equals(getInterval(removed.getServiceDefinition().getTimeout()))) {
            // Takes the shortest remaining timeout, turns it into an interval and caps it at
            // DEFAULT_BEAT. With no sessions left, the beat returns to DEFAULT_BEAT.
            Optional<Duration> minInterval = sessions.values().stream()
                    .map(Session::getServiceDefinition)
                    .min(Comparator.comparing(ServiceDefinition::getTimeout))
                    .map(ServiceDefinition::getTimeout)
                    .map(this::getInterval)
                    .map(minDuration(DEFAULT_BEAT));

            stableBeat.set(minInterval.orElse(DEFAULT_BEAT));
            updateUnstableBeat();
            log.info("Unregistered session [%s], beat set to [%s]", sessionId, stableBeat);
        }

        if(removed != null) {
            // Runs for every removed session, even when the beat did not change.
            topologyChangedDetector.ignore(getInterval(removed.getServiceDefinition().getTimeout()));
        }
    }

    private UnaryOperator<Duration> minDuration(Duration interval) {
        // Returns the smaller of the two, and keeps the current value on a tie.
        return duration -> interval.compareTo(duration) < 0 ? interval : duration;
    }

    private Duration getInterval(Duration timeout) {
        // 120s gives 40s, 4.5s gives 1.5s, and 2s gives about 667ms, which becomes 1s.
        Duration interval = timeout.dividedBy(STEP);
        return interval.minusSeconds(1).isNegative() ? Duration.ofSeconds(1) : interval;
    }

    @VisibleForTesting
    Duration getBeatInterval() {
        return beatInterval;
    }

    @VisibleForTesting
    Duration getStableBeat() {
        return stableBeat.get();
    }

    @VisibleForTesting
    Duration getUnstableBeat() {
        return unstableBeat.get();
    }

    @VisibleForTesting
    public Set<PlatformSession> getSessions() {
        return new HashSet<>(sessions.values());
    }

    @VisibleForTesting
    int getFailedAttempts() {
        return failedAttempts;
    }

    @Override
    public void shutdown() {
        // Once this runs, execute returns before submitting a beat, and the safe-mode wait loop
        // ends.
        heartbeatExecutor.shutdown();
    }

    @Override
    public boolean shouldExecute() {
        // lastRun starts at Instant.MIN, so the first call is true. After that, a run happens once
        // beatInterval has passed on the registry clock.
        return clock.instant().isAfter(lastRun.plus(beatInterval));
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("clock", clock)
                .add("sessions", sessions)
                .add("stableBeat", stableBeat)
                .add("unstableBeat", unstableBeat)
                .add("beatInterval", beatInterval)
                .add("lastRun", lastRun)
                .add("failedAttempts", failedAttempts)
                .add("status", status)
                .toString();
    }

    /**
     * HEALTHY moves to ENTERING_SAFE_MODE after STEP failed beats or one overrun, then to
     * UNHEALTHY on the next run, and back to HEALTHY after a successful beat.
     */
    private enum STATUS {
        HEALTHY,
        ENTERING_SAFE_MODE,
        UNHEALTHY
    }
}
