package com.lanritec.platform.executor.queueprocessor.internal.trace;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.ListenableFuture;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.CancelToken;
import com.lanritec.pegarules.pub.PollForUpdate;
import com.lanritec.pegarules.pub.context.QueueProcessorTraceException;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;
import com.lanritec.platform.datagrid.map.DistributedMap;
import com.lanritec.platform.executor.DistributedMapProvider;
import com.lanritec.platform.executor.TracerDistributedMap;
import com.lanritec.platform.executor.queueprocessor.IQueueProcessorTraceInfo;
import com.lanritec.platform.servicediscovery.internal.ServiceDiscovery;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * Coordinates trace requests across the cluster. Each node keeps a local cache of announced keys,
 * qpMap holds each key's trace info and claim state, and sourceReqMap allows one request per
 * source requestor.
 */
public class TraceRequestRegistrar {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private static final LogHelper oLog = new LogHelper("QueueProcessorTrace");

	private static final long POLL_TASK_WAIT_TIMEOUT_SEC = 5;

	/**
	 * Static, so it is shared by every instance in the JVM. An entry is removed after one claim
	 * attempt on that key.
	 */
	private static final ConcurrentHashMap<String, String> localCache = new ConcurrentHashMap<>();

	/**
	 * A Map maintained by us in Distributed cache(DMap) for sending trace
	 * requests around the cluster. Map contains QueueProcessorName or
	 * QueueItemKey to TraceInfo objects
	 */
	private final DistributedMap<String, IQueueProcessorTraceInfo> qpMap;

	/**
	 * A Map maintained in DMap to make sure that each user can initiate only one
	 * tracer at a time. A new trace request from the same user cancels the
	 * original one. Map has source requestor id to the trace info of its request.
	 */
	private final DistributedMap<String, IQueueProcessorTraceInfo> sourceReqMap;

	/**
	 * Used to send update cache request to all nodes in the cluster.
	 */
	private final ClusterRemoteExecutor remoteExecutor;

	/**
	 * Service discovery is used to fetch the cluster members of pega service
	 * group.
	 */
	private final ServiceDiscovery<ClusterMember> serviceDiscovery;

	/**
	 * In memory map of source requestor id to the cancelable poll task of its
	 * trace request.
	 */
	private final ConcurrentHashMap<String, QueueProcessorPollTaskForTrace> pollTaskCancelTokens = new ConcurrentHashMap<>();

	@Inject
	public TraceRequestRegistrar(ClusterRemoteExecutor remoteExecutor, ServiceDiscovery serviceDiscovery,
			@TracerDistributedMap DistributedMapProvider tracerDistributedMapProvider) {
		DistributedMapProvider<IQueueProcessorTraceInfo> tracerMapProvider = tracerDistributedMapProvider;
		qpMap = tracerMapProvider.get();
		sourceReqMap = tracerMapProvider.get();
		this.serviceDiscovery = serviceDiscovery;
		this.remoteExecutor = remoteExecutor;
	}

	static ConcurrentHashMap<String, String> getLocalCache() {
		return localCache;
	}

	/**
	 * Register a trace request into the distributed cache.
	 *
	 * @param key              Name of data feed to be traced.
	 * @param tracerInfo       Tracer meta info such as source(who initiated) target
	 *                         node and target requestor id.
	 * @return Returns true if registered successfully.
	 * @throws QueueProcessorTraceException
	 */
	public boolean registerTraceRequest(String key, IQueueProcessorTraceInfo tracerInfo) throws QueueProcessorTraceException {

		// Check if already a trace request done by the same user is waiting to be
		// served?
		// If yes, cancel the same.
		checkAndStopOngoingRequest(tracerInfo.getSourceRequestor());

		// Recorded before the lock is tried, so the catch below must remove it again when
		// registration fails.
		sourceReqMap.put(tracerInfo.getSourceRequestor(), tracerInfo);
		pollTaskCancelTokens.put(tracerInfo.getSourceRequestor(), new QueueProcessorPollTaskForTrace(key, this));
		oLog.debug("Current requestor %s is eligible for tracing.", tracerInfo.getSourceRequestor());

		try {
			// Never returns false in practice: acquireLockToCreate throws when it cannot lock.
			boolean acquiredLock = acquireLockToCreate(key, tracerInfo.getSourceRequestor());
			if (!acquiredLock) {
				throw new QueueProcessorTraceException("Trace request failed due to some intermittent issues.");
			}

			oLog.debug("Acquired lock on key %s to trace from current requestor: %s ", key, tracerInfo.getSourceRequestor());
			// The DMap write runs before the broadcast, and a failed broadcast removes the entry
			// from qpMap again. The lock is released either way.
			try {
				// Put trace request in DMap so that any node can serve this request once
				// after getting an item.
				updateTraceRequestInDMap(key, tracerInfo);

				// send update cache request to all nodes.
				try {
					postTraceRequestToAllNodes(key);
				} catch (QueueProcessorTraceException ex) {
					qpMap.remove(key);
					throw ex;
				}
				oLog.debug("Posted Trace request to all nodes: %s", key);
				return true;

			} finally {
				// The lock only guards creation. The trace entry stays in qpMap until
				// deregisterTraceRequest runs.
				releaseLock(key);
			}

		} catch (QueueProcessorTraceException ex) {
			sourceReqMap.remove(tracerInfo.getSourceRequestor());
			pollTaskCancelTokens.remove(tracerInfo.getSourceRequestor());
			oLog.debug("Releasing lock on %s to trace from current requestor: %s , due to exception.", key, tracerInfo.getSourceRequestor());
			throw ex;
		}

	}

	/**
	 * Cancels the requestor's waiting poll, waiting up to 5 seconds. The finally block deregisters
	 * the earlier request even when the wait is interrupted.
	 */
	void checkAndStopOngoingRequest(String sourceRequestor) {
		Objects.requireNonNull(sourceRequestor);
		IQueueProcessorTraceInfo tracerInfo = sourceReqMap.get(sourceRequestor);
		if (tracerInfo == null) {
			return;
		}

		try {
			CancelToken runningTaskToken = pollTaskCancelTokens.get(sourceRequestor);
			if (runningTaskToken != null) {
				oLog.debug("Cancelling current polling task");
				runningTaskToken.cancel(POLL_TASK_WAIT_TIMEOUT_SEC, TimeUnit.SECONDS);
			}
		} catch (InterruptedException e) {
			oLog.warn(e, "Cancel wait for poll task finished abruptly");
			return;
		} finally {
			deregisterTraceRequest(tracerInfo.getTraceKey(), tracerInfo);
		}
	}

	private boolean acquireLockToCreate(String tracerKey, String sourceRequestor) throws QueueProcessorTraceException {
		// Rejects a key that is already registered or locked by another creator. The throw happens
		// before the inner try in registerTraceRequest, so no unlock is attempted for a lock never
		// taken.
		if (qpMap.containsKey(tracerKey) || !qpMap.tryLock(tracerKey)) {
			throw new QueueProcessorTraceException(
					String.format("%s is being traced currently by requestor: %s. Please try after sometime.",
							tracerKey, sourceRequestor));
		}

		return true;
	}

	private void postTraceRequestToAllNodes(String tracerKey) throws QueueProcessorTraceException {

		boolean isRequestPosted = false;
		// Only members of the "pega" service receive the cache update.
		Collection<ClusterMember> members = serviceDiscovery.getMembersByServiceName("pega");
		Map<ClusterMember, ListenableFuture<Boolean>> futures = remoteExecutor
				.execute(new UpdateCacheTask(tracerKey), members);

		// A failing node is only logged at debug level. Posting succeeds as long as at least one
		// node returned true.
		for (Map.Entry<ClusterMember, ListenableFuture<Boolean>> entry : futures.entrySet()) {
			try {
				// once one node accepted the request, the remaining futures are not waited for
				isRequestPosted = isRequestPosted || entry.getValue().get();
			} catch (InterruptedException | ExecutionException e) {
				oLog.debug("Issue posting request to a node", e);
			}
		}

		if (!isRequestPosted) {
			throw new QueueProcessorTraceException(
					"No active node found in cluster. Please enable debug logs for more details");
		}
	}

	/**
	 * Rechecked while holding the key lock, so a request registered in the meantime raises an
	 * exception instead of being overwritten.
	 */
	@VisibleForTesting
	boolean updateTraceRequestInDMap(String key, IQueueProcessorTraceInfo tracerInfo)
			throws QueueProcessorTraceException {

		// Save into DMap only if a trace is not already being done.
		if (!qpMap.containsKey(key)) {
			qpMap.put(key, tracerInfo);
			return true;
		} else {
			throw new QueueProcessorTraceException("Item is already being traced");
		}
	}

	/**
	 * Release lock acquired for trace request on a QP Name or itemKey.
	 * 
	 * @param key
	 */
	private void releaseLock(String key) {
		qpMap.unlock(key);
	}

	/**
	 * Checks if a trace request for the key is present in the local cache.
	 * 
	 * @param key
	 * @return true if trace request info found else false.
	 */
	boolean checkForTraceRequest(String key) {
		oLog.debug("Checking for %s in ID %s", key, System.identityHashCode(getLocalCache()));
		return getLocalCache().containsKey(key);
	}

	/**
	 * Update the actual node id and requestor id in DMap. Clean local cache.
	 * 
	 * @param key
	 * @param currentNodeID
	 * @param currentRequestorID
	 * @return the source requestor id if the update was done, else null
	 */
	String updateTargetNodeIDAndRequestorID(String key, String currentNodeID, String currentRequestorID) {
		// Cheap unlocked check first, then a re-read under the lock, so only one node can set the
		// target. A failed tryLock returns null. The finally block clears the local cache entry in
		// every case, so this node attempts the claim at most once per announcement.
		try {
			IQueueProcessorTraceInfo tracerInfo = qpMap.get(key);
			// A non-blank target node means another node already claimed the trace.
			if (tracerInfo == null || !StringUtils.isBlank(tracerInfo.getTargetNodeID())) {
				return null;
			}

			if (qpMap.tryLock(key)) {
				try {
					tracerInfo = qpMap.get(key);
					if (tracerInfo == null || !StringUtils.isBlank(tracerInfo.getTargetNodeID())) {
						return null;
					}
					updateTraceInfo(key, currentNodeID, currentRequestorID, tracerInfo);
					return tracerInfo.getSourceRequestor();
				} finally {
					qpMap.unlock(key);
				}
			}
		} finally {
			getLocalCache().remove(key);
		}

		return null;
	}

	private void updateTraceInfo(String key, String currentNodeID, String currentRequestorID, IQueueProcessorTraceInfo tracerInfo) {
		tracerInfo.setTargetNodeID(currentNodeID);
		tracerInfo.setTargetRequestor(currentRequestorID);
		// Written back so that the poller in pollDMapForUpdate sees the target node and requestor.
		qpMap.put(key, tracerInfo);
		oLog.debug("Updated DMap with current node id for %s. Tracer Info is %s", key, tracerInfo);
	}

	/**
	 * Checks once whether the trace request has been served.
	 *
	 * @return the trace info once a target node is set, else null
	 */
	IQueueProcessorTraceInfo pollDMapForUpdate(String tracerKey) {
		// Returns non-null only once a target node is set, which ends the PollForUpdate loop in
		// trace.
		IQueueProcessorTraceInfo tracerInfo = qpMap.get(tracerKey);
		oLog.debug("Polling for %s in DMap. Found %s", tracerKey, tracerInfo);
		if (tracerInfo == null || StringUtils.isBlank(tracerInfo.getTargetNodeID())) {
			return null;
		} else {
			return qpMap.get(tracerKey);
		}

	}

	/**
	 * Deregister trace request from DMap. Releases source request id, trace key and
	 * target node id from DMap. Call this as part of finally clauses.
	 * 
	 * @param tracerKey
	 * @param traceInfo
	 */
	void deregisterTraceRequest(String tracerKey, IQueueProcessorTraceInfo traceInfo) {
		oLog.debug("Removed %s from DMap", tracerKey);
		qpMap.remove(tracerKey);
		sourceReqMap.remove(traceInfo.getSourceRequestor());
		CancelToken cancelToken = pollTaskCancelTokens.remove(traceInfo.getSourceRequestor());
		if (cancelToken != null) {
			cancelToken.cancelFinished();
		}
	}

	/**
	 * null once the requestor's request has been deregistered, or if none was registered.
	 */
	public PollForUpdate.CancelableTask<IQueueProcessorTraceInfo> getPollTask(IQueueProcessorTraceInfo traceInfo) {
		return pollTaskCancelTokens.get(traceInfo.getSourceRequestor());
	}
}
