/*
 * Keeps this node's sessions by id. createSession gives each session its own ephemeral store,
 * records it, and registers it with the heartbeat. remove reverses both steps and then invalidates
 * the session, so later writes through its store fail. Lookups read the live map.
 */
package com.lanritec.platform.serviceregistry.internal.database;

import com.google.common.collect.ImmutableMap;
import com.lanritec.platform.serviceregistry.ServiceDefinition;
import com.lanritec.platform.serviceregistry.internal.database.persistence.PrThreadAwareImplementation;
import com.lanritec.platform.serviceregistry.internal.database.tasks.Heartbeat;
import com.lanritec.platform.serviceregistry.session.Session;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The sessions of this node: made on registration and handed to the heartbeat, dropped and
 * invalidated on unregistration.
 */
@Singleton
public class SessionManager {
    private final RegistryPersistence registryPersistence;
    private final KeyValueStorePersistence keyValueStorePersistence;
    private final Heartbeat heartbeat;
    /**
     * Concurrent so that creation, removal and lookups from different threads need no lock.
     */
    private final ConcurrentMap<String, PlatformSession> sessions = new ConcurrentHashMap<>();

    @Inject
    public SessionManager(@PrThreadAwareImplementation RegistryPersistence aRegistryPersistence,
                          @PrThreadAwareImplementation KeyValueStorePersistence aKeyValueStorePersistence, Heartbeat aHeartbeat) {
        registryPersistence = aRegistryPersistence;
        keyValueStorePersistence = aKeyValueStorePersistence;
        heartbeat = aHeartbeat;
    }

    public Session createSession(String aSessionId, ServiceDefinition aService) {
        PlatformSession session = new PlatformSession(aSessionId, aService, registryPersistence,
                new PlatformEphemeralKeyValueStore(aSessionId, keyValueStorePersistence));
        // A duplicate id replaces the earlier session in the map.
        sessions.put(aSessionId, session);
        heartbeat.register(session);
        return session;
    }

    public void remove(String aSessionId) {
        // Taking the session out of the map first means that only the caller that got it
        // unregisters and invalidates it; a second remove of the same id does nothing.
        PlatformSession session = sessions.remove(aSessionId);
        if (session != null) {
            heartbeat.unregister(aSessionId);
            session.invalidate();
        }
    }

    public Optional<Session> getSessionByName(String aServiceName) {
        // Returns the first session with that name in the map's iteration order, which is
        // unspecified when several share a name, and empty when none does.
        return sessions.values().stream().filter(session -> session.getName().equals(aServiceName)).map(Session.class::cast).findFirst();
    }

    /** A copy, so that sessions can be removed while it is walked. */
    public ImmutableMap<String, Session> getSessions() {
        return ImmutableMap.copyOf(sessions);
    }
}
