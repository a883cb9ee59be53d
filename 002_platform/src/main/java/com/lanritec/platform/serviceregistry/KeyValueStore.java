package com.lanritec.platform.serviceregistry;

import com.lanritec.platform.serviceregistry.internal.database.PersistenceException;
import com.lanritec.platform.serviceregistry.model.PutResult;
import com.lanritec.platform.serviceregistry.model.Value;

import java.util.Optional;

/**
 * Values by key that the nodes share: persistent ones, or ephemeral ones that go with the session
 * that put them.
 */
public interface KeyValueStore {
    Optional<Value> get(String aKey) throws PersistenceException;

    void put(String aKey, String aValue) throws PersistenceException;

    /** Puts the value only while the stored version is aCurrentVersion (0: while there is none). */
    PutResult compareAndPut(String aKey, long aCurrentVersion, String aValue) throws PersistenceException;
}
