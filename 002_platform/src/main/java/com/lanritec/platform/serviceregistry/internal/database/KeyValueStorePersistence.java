package com.lanritec.platform.serviceregistry.internal.database;

import com.google.common.collect.ImmutableList;
import com.lanritec.platform.serviceregistry.model.PutResult;
import com.lanritec.platform.serviceregistry.model.Value;

import java.util.Optional;

/**
 * Where the key-value store keeps its entries: persistent ones, and ephemeral ones that belong to a
 * session and are visible only while it lives.
 */
public interface KeyValueStorePersistence {
    /** How an entry lives: for good, or as long as its session. */
    enum MODE {
        PERSISTENT,
        EPHEMERAL
    }

    Optional<Value> get(String aKey) throws PersistenceException;

    /** The entry of the key and every entry below it. */
    ImmutableList<Value> getAll(String aParent) throws PersistenceException;

    ImmutableList<Value> getAll() throws PersistenceException;

    void putEphemeral(String aSessionId, String aKey, String aValue) throws PersistenceException;

    void putPersistent(String aKey, String aValue) throws PersistenceException;

    PutResult compareAndPutEphemeral(String aSessionId, String aKey, long aCurrentVersion, String aNewValue) throws PersistenceException;

    PutResult compareAndPutPersistent(String aKey, long aCurrentVersion, String aNewValue) throws PersistenceException;

    void removerAll(String aParent) throws PersistenceException;

    void remove(String aKey) throws PersistenceException;

    void clearSessions(String... aSessionIds) throws PersistenceException;

    /** Deletes the entries of sessions that timed out or are no longer registered. */
    void clearFailedSessions() throws PersistenceException;

    void truncate() throws PersistenceException;

    int entries() throws PersistenceException;
}
