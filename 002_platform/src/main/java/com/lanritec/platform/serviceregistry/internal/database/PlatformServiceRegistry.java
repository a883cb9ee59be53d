/*
 * Keeps the service registry in a database: registering inserts a service row and wraps the
 * returned id in a session, and unregistering clears that session's ephemeral key-value entries
 * and deletes its row. An in-memory set of names, filled by register and emptied by unregister,
 * blocks a second registration of the same name through this instance. The task executor is
 * started on register and on each topology listener addition, and shutdown stops it after
 * unregistering the tracked sessions.
 */
package com.lanritec.platform.serviceregistry.internal.database;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.serviceregistry.HealthCheck;
import com.lanritec.platform.serviceregistry.KeyValueStore;
import com.lanritec.platform.serviceregistry.RegistryException;
import com.lanritec.platform.serviceregistry.ServiceDefinition;
import com.lanritec.platform.serviceregistry.ServiceRegistry;
import com.lanritec.platform.serviceregistry.TopologyChangedListener;
import com.lanritec.platform.serviceregistry.internal.ServiceRegistryHealthCheck;
import com.lanritec.platform.serviceregistry.internal.database.tasks.TaskExecutor;
import com.lanritec.platform.serviceregistry.internal.database.tasks.TopologyChangedDetector;
import com.lanritec.platform.serviceregistry.session.Session;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.inject.Inject;

/**
 * {@code ServiceRegistry} implementation backed by a database.
 */
public class PlatformServiceRegistry implements ServiceRegistry
	{
	private static final LogHelper log = new LogHelper(PlatformServiceRegistry.class);
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private final RegistryPersistence registryPersistence;
	private final KeyValueStorePersistence keyValueStorePersistence;
	private final SessionManager sessionManager;
	private final KeyValueStore keyValueStore;
	private final TaskExecutor taskExecutor;
	private final TopologyChangedDetector topologyChangedDetector;
	private final ServiceRegistryHealthCheck serviceRegistryHealthCheck;
	/**
	 * Names of services registered through this instance; a concurrent set because unregister and
	 * toString read and change it without the register lock.
	 */
	private final Set<String> services;

	@Inject
	public PlatformServiceRegistry(RegistryPersistence registryPersistence,
								   KeyValueStorePersistence keyValueStorePersistence,
								   SessionManager sessionManager,
								   KeyValueStore keyValueStore,
								   TaskExecutor taskExecutor,
								   TopologyChangedDetector topologyChangedDetector,
								   ServiceRegistryHealthCheck serviceRegistryHealthCheck)
		{
		this.registryPersistence = registryPersistence;
		this.keyValueStorePersistence = keyValueStorePersistence;
		this.sessionManager = sessionManager;
		this.keyValueStore = keyValueStore;
		this.taskExecutor = taskExecutor;
		this.topologyChangedDetector = topologyChangedDetector;
		this.serviceRegistryHealthCheck = serviceRegistryHealthCheck;
		this.services = Sets.newConcurrentHashSet();
		}

	/**
	 * Synchronized so two register calls cannot both pass the name check before either adds the
	 * name.
	 */
	@Override
	public synchronized Session register(ServiceDefinition service) throws RegistryException
		{
		Preconditions.checkNotNull(service, "Service definition cannot be null");

		boolean existed = services.contains(service.getName());
		if (existed)
			{
			throw new RegistryException.ServiceAlreadyExistsException("Service " + service + " already exists");
			}
		// The task executor is started before the insert, so it is started even when the insert
		// then fails.
		taskExecutor.start();
		String sessionId;
		try
			{
			sessionId = registryPersistence.insert(service);
			}
		catch (Exception e)
			{
			// Any exception from the insert, not only PersistenceException, becomes a
			// RegistryException, and the name is not recorded, so the same name can be registered
			// again.
			throw new RegistryException("Cannot register to service registry", e);
			}
		services.add(service.getName());

		if (log.isInfoEnabled())
			{
			log.info("Creating new session with id [%s] for %s", sessionId, service);
			}

		// The session receives a copy of the definition carrying the new session id, not the
		// caller's original.
		return sessionManager.createSession(sessionId, ServiceDefinition.builder(service).sessionId(sessionId).build());
		}

	@Override
	public void unregister(Session session) throws RegistryException
		{
		Preconditions.checkNotNull(session, "Session cannot be null");
		log.info("Unregistering session %s", session);
		try
			{
			keyValueStorePersistence.clearSessions(session.getId());
			}
		catch (PersistenceException e)
			{
			// A failure to clear key-value entries is only logged, so the session is still removed
			// and its row deleted.
			log.error(e, "Could not clear ephemeral key value store entries while unregistering session: %s", session.getId());
			}
		sessionManager.remove(session.getId());
		// The session and its name are dropped locally before the row delete, so if the delete
		// fails and throws, this instance already treats the service as unregistered.
		services.remove(session.getName());
		try
			{
			registryPersistence.delete(session.getId());
			}
		catch (PersistenceException e)
			{
			throw new RegistryException("Could not unregister session: " + session.getId(), e);
			}
		}

	@Override
	public Optional<Session> getSessionByName(String serviceName)
		{
		return sessionManager.getSessionByName(serviceName);
		}

	@Override
	public void addTopologyChangedListener(String serviceName, TopologyChangedListener topologyChangedListener, ExecutorService executor)
		{
		Preconditions.checkNotNull(serviceName, "Service name cannot be null");
		Preconditions.checkNotNull(topologyChangedListener, "Listener cannot be null");
		Preconditions.checkNotNull(executor, "Executor cannot be null");

		taskExecutor.start();
		topologyChangedDetector.addListener(serviceName, topologyChangedListener, executor);
		}

	@Override
	public void removeTopologyChangedListener(String serviceName, TopologyChangedListener topologyChangedListener)
		{
		Preconditions.checkNotNull(serviceName, "Service name cannot be null");
		// Only the name is checked for null; the listener goes to the detector as given.
		topologyChangedDetector.removeListener(serviceName, topologyChangedListener);
		}

	@Override
	public ImmutableList<ServiceDefinition> getServicesByName(String serviceName) throws RegistryException
		{
		try
			{
			// Persistence failures are wrapped in RegistryException naming the requested service.
			return registryPersistence.getServicesByName(serviceName);
			}
		catch (PersistenceException e)
			{
			throw new RegistryException("Cannot retrieve [" + serviceName + "] services", e);
			}
		}

	@Override
	public ImmutableList<ServiceDefinition> getServices() throws RegistryException
		{
		try
			{
			return registryPersistence.getAllServices();
			}
		catch (PersistenceException e)
			{
			throw new RegistryException("Cannot retrieve services", e);
			}
		}

	@Override
	public KeyValueStore getKeyValueStore()
		{
		return keyValueStore;
		}

	@Override
	public HealthCheck getHealthCheck()
		{
		return serviceRegistryHealthCheck;
		}

	@Override
	public void shutdown() throws RegistryException
		{
		log.info("Shutting down service registry");
		try
			{
			// If one unregister throws, the loop stops and later sessions stay registered, but the
			// finally block still shuts the task executor down.
			for (Session session : sessionManager.getSessions().values())
				{
				unregister(session);
				}
			}
		finally
			{
			taskExecutor.shutdown();
			}
		}

	@Override
	public String toString()
		{
		return MoreObjects.toStringHelper(this)
			.add("sessionManager", sessionManager)
			.add("services", services)
			.toString();
		}
	}
