/*
 * Sends the writes of one session to its ephemeral entries through the shared persistence, each
 * tagged with the session id, while get is inherited unchanged. The session manager calls
 * invalidate on unregistration, and from then on every put and compareAndPut throws
 * IllegalStateException before reaching the persistence.
 */
package com.lanritec.platform.serviceregistry.internal.database;

import com.google.common.base.Preconditions;
import com.lanritec.platform.serviceregistry.model.PutResult;

/**
 * The key-value store of one session: what it puts goes with the session. Once the session is
 * invalidated, puts fail.
 */
public class PlatformEphemeralKeyValueStore extends PlatformKeyValueStore {
    private final String sessionId;
    /**
     * Volatile so that an invalidate on one thread is seen by puts on other threads; nothing
     * resets it.
     */
    private volatile boolean invalidated;

    public PlatformEphemeralKeyValueStore(String aSessionId, KeyValueStorePersistence aPersistence) {
        super(aPersistence);
        sessionId = aSessionId;
    }

    @Override
    public void put(String aKey, String aValue) throws PersistenceException {
        Preconditions.checkState(!invalidated, "Session %s has been invalidated", sessionId);
        persistence.putEphemeral(sessionId, aKey, aValue);
    }

    @Override
    public PutResult compareAndPut(String aKey, long aCurrentVersion, String aValue) throws PersistenceException {
        Preconditions.checkState(!invalidated, "Session %s has been invalidated", sessionId);
        return persistence.compareAndPutEphemeral(sessionId, aKey, aCurrentVersion, aValue);
    }

    public void invalidate() {
        invalidated = true;
    }
}
