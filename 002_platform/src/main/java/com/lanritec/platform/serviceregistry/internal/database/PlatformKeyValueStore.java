/*
 * Hands each read and write straight to the persistence, writing persistent entries. The ephemeral
 * subclass overrides the two writes and keeps get as it is.
 */
package com.lanritec.platform.serviceregistry.internal.database;

import com.lanritec.platform.serviceregistry.KeyValueStore;
import com.lanritec.platform.serviceregistry.internal.database.persistence.PrThreadAwareImplementation;
import com.lanritec.platform.serviceregistry.model.PutResult;
import com.lanritec.platform.serviceregistry.model.Value;

import java.util.Optional;

import javax.inject.Inject;

/**
 * The persistent key-value store.
 */
public class PlatformKeyValueStore implements KeyValueStore {
    /**
     * Protected so that the ephemeral subclass writes through the same persistence.
     */
    protected final KeyValueStorePersistence persistence;

    @Inject
    public PlatformKeyValueStore(@PrThreadAwareImplementation KeyValueStorePersistence aPersistence) {
        persistence = aPersistence;
    }

    @Override
    public Optional<Value> get(String aKey) throws PersistenceException {
        return persistence.get(aKey);
    }

    @Override
    public void put(String aKey, String aValue) throws PersistenceException {
        persistence.putPersistent(aKey, aValue);
    }

    @Override
    public PutResult compareAndPut(String aKey, long aCurrentVersion, String aValue) throws PersistenceException {
        // Writes only if the stored version equals aCurrentVersion; on failure the result may
        // carry the value that stands instead.
        return persistence.compareAndPutPersistent(aKey, aCurrentVersion, aValue);
    }
}
