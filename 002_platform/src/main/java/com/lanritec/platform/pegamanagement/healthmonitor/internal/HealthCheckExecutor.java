/*
 * Runs one round of health checks for a node: it asks the registry for the checks of the given
 * node types, runs each on a shared thread pool, waits one fixed timeout and then records a result
 * for every submitted check with the status aggregator. Checks that have not finished by the end
 * of the wait are kept in a set across rounds. Any check whose name is in that set is not
 * resubmitted until its earlier future completes, so each check name has at most one pending run
 * from this executor. The pool's core size is reset from the configuration each round, and no
 * round runs once shutdown has been called.
 */
package com.lanritec.platform.pegamanagement.healthmonitor.internal;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.lanritec.pegarules.management.healthmonitor.HealthCheck;
import com.lanritec.pegarules.management.healthmonitor.HealthCheckResponse;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthCheckRegistry;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthMonitorConfig;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthStatusAggregator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Inject;

public class HealthCheckExecutor {

	private static final String VERSION = ModuleVersion.register("$Id: HealthMonitorExecutor.java$");

	private static final LogHelper oLog = new LogHelper(HealthCheckExecutor.class);

	public static final String INVALID_NODE_TYPE = "Invalid node type , cannot execute Health monitor";

	private HealthStatusAggregator mStatusService;

	private HealthCheckRegistry mHealthRegistry;

	private HealthMonitorConfig mMonitorConfig;

	/**
	 * Wrappers for checks whose run outlived the timeout of an earlier round. Entries are matched
	 * by monitor name and are pruned at the start of each round once their future is done.
	 */
	private Set<HealthCheckResponseFutureWrapper> mLongRunningMonitors = new HashSet<>();

	protected ThreadPoolExecutor mHleathTaskScheduler = null;

	@Inject
	public HealthCheckExecutor(HealthStatusAggregator aStatusService, HealthCheckRegistry aRegistry,
			HealthMonitorConfig aMonitorConfig) {

		mStatusService = aStatusService;
		mHealthRegistry = aRegistry;
		mMonitorConfig = aMonitorConfig;
		// Daemon threads do not keep the JVM alive. The name format has no counter, so every pool
		// thread gets the same name. Because the queue is unbounded, tasks beyond the core size
		// wait in the queue rather than starting extra threads, so the core size set in
		// adjustThreadPoolSize limits how many checks run at once.
		mHleathTaskScheduler = new ThreadPoolExecutor(aMonitorConfig.getMinParallelThreads(),
				aMonitorConfig.getMaxParallelThreads(), 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
				new ThreadFactoryBuilder().setDaemon(true)
						.setNameFormat("PegaRULES-HeatlthMonitorTaskExecutor").build());
	}

	public void executeTasks(List<String> aNodeTypes) {
		// After shutdown the pool would reject new tasks, so the whole round is skipped instead.
		if (mHleathTaskScheduler.isShutdown()) {
			oLog.debug("Health monitor task scheduler is shutting down: no new health checks will be performed.");
			return;
		}

		Preconditions.checkArgument((null != aNodeTypes), INVALID_NODE_TYPE);
		// The list is copied so that adding "AllNodeTypes" leaves the caller's list unchanged
		// while still including checks registered for every node type.
		List<String> nodeTypes = new ArrayList<>(aNodeTypes);
		nodeTypes.add("AllNodeTypes");
		oLog.debug("AsyncHealthMonitorExecutor will skip following long running monitors " + mLongRunningMonitors);
		// Finished long-running entries are dropped before filtering, so those checks are
		// submitted again in this same round.
		resetLongRunningMonitor();
		Collection<HealthCheck> healthChecks = getUniqueMonintorsForGivenNodeTypes(nodeTypes);
		adjustThreadPoolSize(healthChecks.size());
		// The filter keeps a check only when isMonitorLongRunning returns true, which happens when
		// no pending long-running entry has its name.
		List<HealthCheckResponseFutureWrapper> futureWrapperList = healthChecks.stream()
				.filter(this::isMonitorLongRunning).map(this::submitAsyncTask).collect(Collectors.toList());

		try {
			// There is one wait for all futures, not one per check, so a round always blocks for
			// the full timeout even when every check finishes early. With the default of 5000 ms,
			// each round sleeps 5 s here. If interrupted, the flag is restored and results are
			// collected at once, so more checks may be reported as not done.
			Thread.sleep(mMonitorConfig.getHealthCheckTimeoutInterval());
		} catch (InterruptedException e) {
			oLog.error("Thread sleep interrupted while waiting on future task completion");
			Thread.currentThread().interrupt();
		}

		futureWrapperList.forEach(this::getAndRecordStatus);
	}

	private void adjustThreadPoolSize(int aNoOfChecks) {
		// The configuration clamps the count to the pool range. For example, with limits 3 and 10,
		// 2 checks give a size of 3, 7 give 7 and 14 give 10.
		int newPoolSize = mMonitorConfig.getHealthCheckParallelThreads(aNoOfChecks);
		oLog.debug("Health monitor thread pool size is adjusted from %s to %s", mHleathTaskScheduler.getPoolSize(),
				newPoolSize);
		mHleathTaskScheduler.setCorePoolSize(newPoolSize);
	}

	private boolean isMonitorLongRunning(HealthCheck aMonitor) {
		return mLongRunningMonitors.stream().anyMatch(i -> i.getMonitorName().equals(aMonitor.getName())) ? false
				: true;
	}

	private void getAndRecordStatus(HealthCheckResponseFutureWrapper aResponseWrapper) {
		CompletableFuture<HealthCheckResponse> future = aResponseWrapper.getFuture();
		String monitorName = aResponseWrapper.getMonitorName();
		// The same text is used in the log and as the message of the substitute FAILURE response.
		String aMessage = "HealthCheck took longer than " + mMonitorConfig.getHealthCheckTimeoutInterval()
				+ " ms to execute";
		if (!future.isDone()) {
			oLog.error(monitorName + ", " + aMessage);
			oLog.debug(monitorName + " , Added to long running list");
			// The wrapper is kept so the next rounds skip this check until its future completes.
			mLongRunningMonitors.add(aResponseWrapper);
		}
		HealthCheckResponse responseIfAbsent = new HealthCheckResponse(HealthCheckResponse.Status.FAILURE, monitorName,
				null, aMessage);
		// getNow returns the finished result, which may be the FAILURE built by exceptionally, or
		// the substitute FAILURE. Every submitted check therefore records exactly one status per
		// round.
		updateStatus(future.getNow(responseIfAbsent));
	}

	private void resetLongRunningMonitor() {
		// Entries are removed only when their future is done. Pending ones stay and keep their
		// check out of the round.
		mLongRunningMonitors.removeIf(responseWrapper -> {
			boolean isFutureCompleted = responseWrapper.isFutureCompleted();
			oLog.debug(" Monitor " + responseWrapper.getMonitorName() + " present in longRunning list ,"
					+ " futureStatus" + isFutureCompleted);
			return isFutureCompleted;
		});
	}

	HealthCheckResponseFutureWrapper submitAsyncTask(HealthCheck aHealthMonitor) {

		oLog.debug("Submitting Async Task. Name: '%s', Classname: '%s'", aHealthMonitor.getName(),
				aHealthMonitor.getClass().getName());

		// Runs the check on the health monitor pool; any exception thrown during execution
		// is turned into a FAILURE response carrying the exception message
		CompletableFuture<HealthCheckResponse> futureResponse = CompletableFuture
				.supplyAsync(() -> aHealthMonitor.execute(), mHleathTaskScheduler).exceptionally(ex -> {
					// Handling all exceptions
					oLog.error("Encountered exception while monitor execution", ex.getMessage());
					oLog.debug(ex);
					return new HealthCheckResponse(HealthCheckResponse.Status.FAILURE, aHealthMonitor.getName(), null,
							ex.getMessage());
				});
		// The name is captured here, so later lookups in the long-running set do not need the
		// check itself.
		return new HealthCheckResponseFutureWrapper(aHealthMonitor.getName(), futureResponse);
	}

	// Record the response with the status aggregator
	private void updateStatus(HealthCheckResponse aHealthCheckResponse) {
		mStatusService.recordStatus(aHealthCheckResponse);
	}

	Collection<HealthCheck> getUniqueMonintorsForGivenNodeTypes(List<String> aNodeTypes) {
		return mHealthRegistry.getUniqueMonintorsForGivenNodeTypes(aNodeTypes);
	}

	public void shutdown() {
		mHleathTaskScheduler.shutdown();
		try {
			int timeout = 5;
			// Already running checks get up to 5 s to finish. After that, shutdownNow interrupts
			// the pool threads and drops queued tasks.
			if (!mHleathTaskScheduler.awaitTermination(timeout, TimeUnit.SECONDS)) {
				oLog.warn("health check executor shutdown  did not finish in %d seconds", timeout);
				mHleathTaskScheduler.shutdownNow();
			}
		} catch (InterruptedException e) {
			mHleathTaskScheduler.shutdownNow();
		}
	}

	@SuppressWarnings("javadoc")
	static class HealthCheckResponseFutureWrapper {
		private CompletableFuture<HealthCheckResponse> mFuture;
		private String mMonitorName;

		public CompletableFuture<HealthCheckResponse> getFuture() {
			return mFuture;
		}

		public String getMonitorName() {
			return mMonitorName;
		}

		public boolean isFutureCompleted() {
			return mFuture.isDone();
		}

		@Override
		public String toString() {
			return "HealthCheckResponseFutureWrapper [mFuture=" + mFuture.isDone() + ", mMonitorName=" + mMonitorName
					+ "]";
		}

		public HealthCheckResponseFutureWrapper(String aName, CompletableFuture<HealthCheckResponse> aResponseFuture) {
			mMonitorName = aName;
			mFuture = aResponseFuture;
		}

	}
}
