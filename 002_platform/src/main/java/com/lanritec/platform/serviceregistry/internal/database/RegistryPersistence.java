package com.lanritec.platform.serviceregistry.internal.database;

import com.google.common.collect.ImmutableList;
import com.lanritec.platform.serviceregistry.ServiceDefinition;

import java.util.Map;

/**
 * Where the registry keeps its sessions: one row per registered service.
 */
public interface RegistryPersistence {
    /** Stores the service under a new session id, which it returns. */
    String insert(ServiceDefinition aService) throws PersistenceException;

    /** Stores the service again under the session id it carries. */
    void insertWithId(ServiceDefinition aService) throws PersistenceException;

    /** Refreshes the last-seen time of the sessions; returns the definitions whose row is gone. */
    ImmutableList<ServiceDefinition> touch(Map<String, ServiceDefinition> aSessions) throws PersistenceException;

    void delete(String... aSessionIds) throws PersistenceException;

    ImmutableList<ServiceDefinition> getServicesByName(String aServiceName) throws PersistenceException;

    ImmutableList<ServiceDefinition> getAllServices() throws PersistenceException;

    /** Deletes the sessions that have timed out. */
    void clearFailedSessions() throws PersistenceException;

    void truncate() throws PersistenceException;

    int entries() throws PersistenceException;
}
