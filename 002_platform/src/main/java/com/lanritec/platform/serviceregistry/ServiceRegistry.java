package com.lanritec.platform.serviceregistry;

import com.google.common.collect.ImmutableList;
import com.lanritec.platform.serviceregistry.session.Session;

import java.util.Optional;
import java.util.concurrent.ExecutorService;

/**
 * The registry of the services that run on the nodes of a cluster.
 */
public interface ServiceRegistry {
    /** Registers the service; the returned session keeps it alive until it is unregistered. */
    Session register(ServiceDefinition aService) throws RegistryException;

    void unregister(Session aSession) throws RegistryException;

    Optional<Session> getSessionByName(String aServiceName);

    void addTopologyChangedListener(String aServiceName, TopologyChangedListener aListener, ExecutorService aExecutor);

    void removeTopologyChangedListener(String aServiceName, TopologyChangedListener aListener);

    /** The live services of the name, one per node. */
    ImmutableList<ServiceDefinition> getServicesByName(String aServiceName) throws RegistryException;

    ImmutableList<ServiceDefinition> getServices() throws RegistryException;

    KeyValueStore getKeyValueStore();

    HealthCheck getHealthCheck();

    /** Unregisters every session of this registry and stops its tasks. */
    void shutdown() throws RegistryException;
}
