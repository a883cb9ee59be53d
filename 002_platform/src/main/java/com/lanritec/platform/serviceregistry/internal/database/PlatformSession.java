/*
 * Holds one registered service's session: update refreshes its database row and re-inserts it
 * under the same id when the refresh reports the row was not updated. Safe-mode listeners are kept
 * with the executor each must run on; onSafeMode and onSafeModeExit submit listener callbacks to
 * those executors, and runningSafeMode reports whether safe-mode callbacks are still queued or
 * running. After invalidate, update, addListener and reRegister fail their state check with
 * IllegalStateException, and no further callbacks are submitted.
 */
package com.lanritec.platform.serviceregistry.internal.database;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.serviceregistry.KeyValueStore;
import com.lanritec.platform.serviceregistry.ServiceDefinition;
import com.lanritec.platform.serviceregistry.internal.ExecutorValidator;
import com.lanritec.platform.serviceregistry.session.SafeModeListener;
import com.lanritec.platform.serviceregistry.session.Session;
import com.lanritec.platform.serviceregistry.session.SessionException;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

public class PlatformSession implements Session
	{
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final LogHelper log = new LogHelper(PlatformSession.class);

	private final String sessionId;
	private final ServiceDefinition service;
	private final RegistryPersistence registryPersistence;
	private final PlatformEphemeralKeyValueStore keyValueStore;
	private final ExecutorValidator executorValidator;
	/**
	 * Each listener maps to the executor its callbacks run on; adding the same listener again
	 * replaces its executor.
	 */
	private final ConcurrentMap<SafeModeListener, ExecutorService> safeModeListeners;
	/**
	 * Count of safe-mode callbacks submitted and not yet finished, plus one while onSafeMode is
	 * still submitting.
	 */
	private final AtomicInteger runningListeners;
	private volatile boolean invalidated;

	@VisibleForTesting
	public PlatformSession(String sessionId, ServiceDefinition service, RegistryPersistence registryPersistence, PlatformEphemeralKeyValueStore keyValueStore)
		{
		this(sessionId, service, registryPersistence, keyValueStore, new ExecutorValidator.NoOpExecutorValidator());
		}

	public PlatformSession(String sessionId, ServiceDefinition service, RegistryPersistence registryPersistence, PlatformEphemeralKeyValueStore keyValueStore, ExecutorValidator executorValidator)
		{
		this.sessionId = sessionId;
		this.service = service;
		this.registryPersistence = registryPersistence;
		this.keyValueStore = keyValueStore;
		this.executorValidator = executorValidator;
		this.safeModeListeners = new ConcurrentHashMap<>();
		this.runningListeners = new AtomicInteger(0);
		this.invalidated = false;
		}

	@Override
	public String getId()
		{
		return sessionId;
		}

	@Override
	public String getName()
		{
		return service.getName();
		}

	@Override
	public ServiceDefinition getServiceDefinition()
		{
		return service;
		}

	@Override
	public void update() throws SessionException
		{
		Preconditions.checkState(!invalidated, "Sessions %s has been invalidated", sessionId);
		if (log.isDebugEnabled())
			{
			log.debug("Updating session %s", this);
			}
		try
			{
			// touch returns the definitions whose rows were not updated; a non-empty result means
			// this session's row was not refreshed, so it is inserted again with the same id.
			ImmutableList<ServiceDefinition> notUpdated = registryPersistence.touch(ImmutableMap.of(sessionId, service));
			if (!notUpdated.isEmpty())
				{
				reRegister();
				}
			}
		catch (PersistenceException e)
			{
			throw new SessionException("Cannot update session: " + this, e);
			}
		}

	@Override
	public void addListener(SafeModeListener safeModeListener, ExecutorService executor)
		{
		Preconditions.checkNotNull(safeModeListener, "Listener cannot be null");
		Preconditions.checkNotNull(executor, "Executor cannot be null");
		Preconditions.checkState(!invalidated, "Sessions %s has been invalidated", sessionId);
		// Rejects, with IllegalArgumentException, an executor the validator reports as running
		// tasks on the caller's thread.
		Preconditions.checkArgument(!executorValidator.isExecutingOnSameThread(executor), "The executor service is configured to use the same thread as the caller. Use a proper thread pool instead");

		safeModeListeners.put(safeModeListener, executor);
		}

	@Override
	public void removerListener(SafeModeListener safeModeListener)
		{
		// Not checked against invalidation; removing an absent listener does nothing.
		safeModeListeners.remove(safeModeListener);
		}

	@Override
	public KeyValueStore getKeyValueStore()
		{
		return keyValueStore;
		}

	public void onSafeMode()
		{
		// Works on a snapshot so listeners added or removed during dispatch do not affect this
		// round.
		ImmutableMap<SafeModeListener, ExecutorService> listeners = ImmutableMap.copyOf(safeModeListeners);
		if (listeners.isEmpty())
			{
			// Resets to zero rather than decrementing, which also discards any count left by
			// callbacks from an earlier call.
			runningListeners.set(0);
			return;
			}

		log.warn("Session %s is entering safe mode. Calling %s listeners", this, listeners);
		// Extra count held while submitting, so the session reads as running until all listeners are queued
		runningListeners.incrementAndGet();
		for (Map.Entry<SafeModeListener, ExecutorService> entry : listeners.entrySet())
			{
			ExecutorService executor = entry.getValue();
			// Listeners whose executor is shut down, or all remaining ones once the session is
			// invalidated, are skipped and never counted.
			if (!executor.isShutdown() && !invalidated)
				{
				try
					{
					runningListeners.incrementAndGet();
					executor.submit(() ->
						{
						try
							{
							entry.getKey().onSafeMode();
							}
						finally
							{
							runningListeners.decrementAndGet();
							}
						});
					}
				catch (RejectedExecutionException e)
					{
					log.error(e, "Calling safe mode on session %s was rejected", this);
					// A rejected submission undoes its own increment so the count only covers
					// callbacks that were accepted.
					runningListeners.decrementAndGet();
					}
				}
			}
		// Example with two accepted listeners: the count goes 1, 2, 3 while submitting; this
		// releases the guard, and the count reaches 0 only once both callbacks have finished.
		runningListeners.decrementAndGet();
		}

	public void onSafeModeExit()
		{
		log.info("Session %s is leaving safe mode. Calling %s listeners", this, safeModeListeners.size());
		// Unlike onSafeMode, iterates the live map and keeps no count, so exit callbacks do not
		// affect runningSafeMode.
		for (Map.Entry<SafeModeListener, ExecutorService> entry : safeModeListeners.entrySet())
			{
			ExecutorService executor = entry.getValue();
			if (!executor.isShutdown() && !invalidated)
				{
				try
					{
					executor.submit(() -> entry.getKey().onSafeModeExit());
					}
				catch (RejectedExecutionException e)
					{
					log.error(e, "Exiting safe mode on session %s was rejected", this);
					}

				}
			}
		}

	public boolean runningSafeMode()
		{
		return runningListeners.get() > 0;
		}

	public void reRegister() throws SessionException
		{
		Preconditions.checkState(!invalidated, "Sessions %s has been invalidated", sessionId);
		try
			{
			// insertWithId reuses the id stored in the definition instead of obtaining a new one
			// as register's insert does.
			registryPersistence.insertWithId(service);
			}
		catch (PersistenceException e)
			{
			throw new SessionException("Could not re-register this session: " + this, e);
			}
		}

	@VisibleForTesting
	Set<SafeModeListener> getSafeModeListeners()
		{
		// Returns the live key view, so it reflects later additions, removals and the clear done
		// by invalidate.
		return safeModeListeners.keySet();
		}

	@VisibleForTesting
	public void invalidate()
		{
		// The flag is set first so a concurrent onSafeMode or onSafeModeExit stops submitting
		// before the listeners are cleared.
		this.invalidated = true;
		this.keyValueStore.invalidate();
		this.safeModeListeners.clear();
		log.info("Session %s has been invalidated", sessionId);
		}

	public boolean isInvalidated()
		{
		return invalidated;
		}

	@Override
	public String toString()
		{
		return MoreObjects.toStringHelper(this)
			.add("sessionId", sessionId)
			.add("invalidated", invalidated)
			.add("service", service)
			.toString();
		}
	}
