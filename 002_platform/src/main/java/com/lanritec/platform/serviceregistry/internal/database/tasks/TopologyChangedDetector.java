package com.lanritec.platform.serviceregistry.internal.database.tasks;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.platform.serviceregistry.ServiceDefinition;
import com.lanritec.platform.serviceregistry.TopologyChangedListener;
import com.lanritec.platform.serviceregistry.internal.ClockFactory;
import com.lanritec.platform.serviceregistry.internal.database.PersistenceException;
import com.lanritec.platform.serviceregistry.internal.database.RegistryPersistence;
import com.lanritec.platform.serviceregistry.internal.database.persistence.PrThreadAwareImplementation;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads the live services at the shortest heartbeat interval of this node's sessions and tells the
 * listeners of a service name when its set of live services changed. Sessions of other nodes that
 * were live at the last reading and are gone now are handed to the ephemeral entry cleaner.
 */
@Singleton
public class TopologyChangedDetector {
    private static final LogHelper log = new LogHelper(TopologyChangedDetector.class);

    private final RegistryPersistence registryPersistence;
    private final EphemeralEntryCleaner ephemeralEntryCleaner;
    private final Clock clock;
    private final Map<String, Map<TopologyChangedListener, ExecutorService>> listeners = new ConcurrentHashMap<>();
    private final Map<String, ImmutableSet<ServiceDefinition>> lastSeen = new HashMap<>();
    private final List<Duration> intervals = new ArrayList<>();
    private Set<String> liveSessions;
    private volatile Instant lastRefresh = Instant.MIN;

    @Inject
    public TopologyChangedDetector(@PrThreadAwareImplementation RegistryPersistence aRegistryPersistence,
                                   EphemeralEntryCleaner aEphemeralEntryCleaner, ClockFactory aClockFactory) {
        registryPersistence = aRegistryPersistence;
        ephemeralEntryCleaner = aEphemeralEntryCleaner;
        clock = aClockFactory.getRegistryClock();
    }

    /** Adds a listener; the services of its name as they are now are the reading the next one is compared with. */
    public synchronized void addListener(String aServiceName, TopologyChangedListener aListener, ExecutorService aExecutor) {
        listeners.computeIfAbsent(aServiceName, name -> new ConcurrentHashMap<>()).put(aListener, aExecutor);
        if (!lastSeen.containsKey(aServiceName)) {
            try {
                lastSeen.put(aServiceName, ImmutableSet.copyOf(registryPersistence.getServicesByName(aServiceName)));
            } catch (PersistenceException e) {
                log.error(e, "Could not read the services %s", aServiceName);
            }
        }
    }

    public void removeListener(String aServiceName, TopologyChangedListener aListener) {
        Map<TopologyChangedListener, ExecutorService> ofName = listeners.get(aServiceName);
        if (ofName != null) {
            ofName.remove(aListener);
        }
    }

    /** Takes a session's heartbeat interval into account. */
    public synchronized void consider(Duration aInterval) {
        intervals.add(aInterval);
    }

    /** Stops taking an interval into account. */
    public synchronized void ignore(Duration aInterval) {
        intervals.remove(aInterval);
    }

    public synchronized boolean shouldRefresh() {
        Duration interval = intervals.stream().min(Duration::compareTo).orElse(Heartbeat.DEFAULT_BEAT);
        return !clock.instant().isBefore(lastRefresh.plus(interval));
    }

    /**
     * Reads the live services and tells the listeners of each name whose services changed.
     *
     * @param aOwnSessions this node's sessions, which are never handed to the ephemeral entry cleaner
     */
    public synchronized void refreshTopology(Set<String> aOwnSessions) throws PersistenceException {
        lastRefresh = clock.instant();
        ImmutableList<ServiceDefinition> services = registryPersistence.getAllServices();
        Set<String> sessions = services.stream().map(ServiceDefinition::getSessionId).collect(Collectors.toSet());
        if (liveSessions != null) {
            Set<String> gone = new HashSet<>(liveSessions);
            gone.removeAll(sessions);
            gone.removeAll(aOwnSessions);
            if (!gone.isEmpty()) {
                ephemeralEntryCleaner.addSessions(gone.toArray(new String[0]));
            }
        }
        liveSessions = sessions;

        for (Map.Entry<String, Map<TopologyChangedListener, ExecutorService>> entry : listeners.entrySet()) {
            ImmutableSet<ServiceDefinition> current = services.stream().filter(service -> service.getName().equals(entry.getKey()))
                    .collect(ImmutableSet.toImmutableSet());
            ImmutableSet<ServiceDefinition> old = lastSeen.put(entry.getKey(), current);
            if (old != null && !old.equals(current)) {
                notify(entry.getValue(), old, current);
            }
        }
    }

    private static void notify(Map<TopologyChangedListener, ExecutorService> aListeners, ImmutableSet<ServiceDefinition> aOld,
                               ImmutableSet<ServiceDefinition> aCurrent) {
        aListeners.forEach((listener, executor) -> {
            try {
                executor.submit(() -> listener.onChange(aOld, aCurrent));
            } catch (RejectedExecutionException e) {
                log.error(e, "Topology change for %s was rejected", listener);
            }
        });
    }
}
