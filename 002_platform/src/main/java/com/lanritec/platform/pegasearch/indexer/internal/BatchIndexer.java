/*
 * Rebuilds one search index in batches: it takes a request, finds the classes to index, deletes
 * and reindexes each class, then records that the run is complete. buildIndex turns index refresh
 * off and then either queues a batch activity or calls _buildIndex directly. The driver branch of
 * _buildIndex takes the single-permit semaphore, records an indexing log entry and runs
 * performDriverTask. Depending on useLegacyBatchIndexing, the driver either pushes WorkItems into
 * a bounded in-memory queue that worker activities drain, or enqueues class messages that
 * processClassForReindexing expands into batch messages for performWorkerTask. Both paths end with
 * a dummy document for full reindexes and a poison pill, and they share batchStatus, the cancelled
 * flag and the semaphore.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.lanritec.pegarules.data.external.dictionary.EngineClassDefinition;
import com.lanritec.pegarules.exec.external.declare.infengine.DeclarativeContext;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.priv.context.embedded.EmbeddedEnvironmentUtils;
import com.lanritec.pegarules.priv.database.ResultIteratorResultPackager;
import com.lanritec.pegarules.priv.database.ResultPageIterator;
import com.lanritec.pegarules.priv.search.nextgen.CancelledException;
import com.lanritec.pegarules.priv.search.nextgen.FTSIndexRequestFailedException;
import com.lanritec.pegarules.priv.search.nextgen.FTSIndexRequestInProgressException;
import com.lanritec.pegarules.priv.search.nextgen.FTSMasterNotAvailableException;
import com.lanritec.pegarules.priv.search.nextgen.IndexMode;
import com.lanritec.pegarules.priv.search.nextgen.IndexRequestContent;
import com.lanritec.pegarules.priv.search.nextgen.IndexType;
import com.lanritec.pegarules.priv.search.nextgen.QueueProvider;
import com.lanritec.pegarules.priv.search.nextgen.RequestStatus;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.context.DedicatedQueueProcessor;
import com.lanritec.pegarules.pub.context.PRQueueException;
import com.lanritec.pegarules.pub.context.PRRequestor;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ProcessingStatus;
import com.lanritec.pegarules.pub.context.QueueProcessorManagementOperationsException;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.database.NonexistentTableException;
import com.lanritec.pegarules.pub.dictionary.Dictionary;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.pegarules.session.external.mgmt.IPRThread;
import com.lanritec.pegarules.session.external.mgmt.util.ITenantInformation;
import com.lanritec.platform.pegasearch.clustermanager.internal.SearchClusterAdminInternal;
import com.lanritec.platform.pegasearch.indexadmin.PegaIndexAdmin;
import com.lanritec.platform.pegasearch.indexadmin.internal.IndexAdminUtils;
import com.lanritec.platform.pegasearch.indexadmin.internal.PegaIndexAdminInternal;
import com.lanritec.platform.pegasearch.indexer.internal.PegaIndexerImpl.InstanceType;
import com.lanritec.platform.pegasearch.internal.DataIndexBuilder;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.pegasearch.internal.IndexHelper;
import com.lanritec.platform.pegasearch.internal.RuleIndexBuilder;
import com.lanritec.platform.pegasearch.internal.WorkIndexBuilder;
import com.lanritec.platform.pegasearch.internal.dao.DataAdminProductDAO;
import com.lanritec.platform.pegasearch.internal.dao.FTSNodesDAO;
import com.lanritec.platform.pegasearch.internal.dao.LogClusterTableDAO;
import com.lanritec.platform.pegasearch.searcher.PegaSearcher;
import com.lanritec.platform.pegasearch.searchmanager.internal.SearchInitlizationUtils;
import com.lanritec.platform.search.TrackingIdGenerator;
import com.lanritec.platform.search.indexer.BulkIndexProvider;
import com.lanritec.platform.search.indexer.BulkIndexer;
import com.lanritec.platform.search.indexer.CountStats;
import com.lanritec.platform.search.indexer.IndexContent;
import com.lanritec.platform.search.indexer.IndexExecutor;
import com.lanritec.platform.search.indexer.IndexResponse;
import com.lanritec.platform.search.indexmanager.IndexAdmin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.simple.JSONObject;

/**
 * Simple default implementation of BatchIndexer.
 */
class BatchIndexer {

  private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$
  
  private static final LogHelper oLog = new LogHelper("PegaSearch.Indexer.AbstractIndexer");
  /**
   * Timing and throughput messages go through logTimerOutput, which writes to this logger when its
   * debug level is on and to oLog otherwise. This lets timing output be turned on separately from
   * general debug output.
   */
  private static final LogHelper perfLog = new LogHelper("PegaSearch.Indexer.AbstractIndexerPerformance");

  /**
   * Traces only the entry into processClassForReindexing and into the two-argument cancel, so a
   * call path can be followed without turning on the main indexer debug log.
   */
  private static final LogHelper oLogCallStack = new LogHelper("PegaSearch.Indexer.CallStack");

  /**
   * Capacity of the legacy workQueue, read from settings once in the constructor. It bounds how
   * far the legacy driver can run ahead of the worker activities before its offer loops start
   * waiting.
   */
  @Deprecated
  private final int WORK_QUEUE_SZ; // queue size for filtered data instances
  /**
   * Number of legacy worker batch activities that initializeBatchRequestor queues at the start of
   * each legacy driver run. Each worker polls the shared workQueue until it sees the poison pill.
   */
  @Deprecated
  private final int N_WORKERS;    // num of parallel workers for indexing the filtered data instances
  
  /**
   * Size passed to bulkIndexProvider.createInstance for every worker's BulkIndexer, in both legacy
   * and queue-processor modes. processInternalClassLegacy and the reindexing producers read the
   * batch size from ftssettings again instead of using this field.
   */
  private final int BULK_SZ;      // num of instances to batch per bulk request

  /**
   * The same activity class and name are queued for the asynchronous driver in buildIndex and for
   * each legacy worker. The invocation_type parameter is what tells _buildIndex which of the two
   * roles it is running.
   */
  private static final String ACTIVITY_CLASS = "Pega-Search";
  private static final String ACTIVITY_NAME = "pzFTSBatchIndexingCoordinator";

  /**
   * Value stored under invocation_type for legacy worker activities. In _buildIndex, any
   * invocation type other than "driver" takes the worker branch.
   */
  @Deprecated
  private static final String PARAM_INVOCATION_WORKER = "worker";

  /**
   * Name of the dedicated queue processor that holds per-batch index messages. The cancel paths
   * use it to check the queue size and clear messages, and processExternalClassForReindexing uses
   * it to look up its queue processor.
   */
  private static final String INDEX_QUEUE_NAME = "pyBatchIndexProcessor";

  private static final String CLASS_QUEUE_NAME = "pyBatchIndexClassesProcessor";

  /**
   * Bounded queue shared by the legacy producer (the driver) and the legacy consumers (the worker
   * activities). Every put uses offer with a 100 ms timeout and every take uses poll with a 100 ms
   * timeout, so a blocked thread sees the cancelled flag within about 100 ms. resetBatchIndexer
   * clears it so the next run starts empty.
   */
  @Deprecated
  private BlockingQueue<WorkItem> workQueue;

  /**
   * Starts with one permit, meaning no batch is running. The driver takes it with a non-blocking
   * tryAcquire and gives it back in every exit path. cancelLegacyBatchJob uses tryAcquire as a
   * probe, and waitTillCompletion acquires and releases it to wait for the running batch.
   */
  private java.util.concurrent.Semaphore batchAvailable; // used to ensure that only one batch runs at a time

  /**
   * Legacy cancellation signal. It is set under this object's lock in cancelLegacyBatchJob and
   * cleared under the same lock in resetBatchIndexer. The offer and poll loops read it without the
   * lock, which works because the field is volatile.
   */
  @Deprecated
  private volatile boolean cancelled; // cancelled request

  /**
   * In-memory state of the current run on this instance, shared by the driver, workers, cancel
   * calls and getRequestStatus. The driver's catch blocks record cancellations and failures here
   * instead of throwing, so callers must check isFailedOrCancelled.
   */
  BatchStatus batchStatus; // batch job status
  private IndexExecutorDBHelper dbHelper;
  private IndexExecutorClusterHelper clusterHelper;

  private IndexAdmin indexAdmin;
  private IndexExecutor indexer;
  private FTSSettings ftssettings;
  private PegaSearcher pegaSearcher;
  private BulkIndexProvider bulkIndexProvider;
  private FTSDataModelCacheImpl dataCache;
  private PegaIndexAdmin pegaIndexAdmin;
  private SearchClusterAdminInternal searchClusterAdmin;
  private IndexHelper indexHelperAPI;

  /**
   * Gives a new tracking id for each buildIndex and cancel call, and for _buildIndex when the
   * parameter page has no pzTrackId.
   */
  private TrackingIdGenerator trackingIdGenerator = new TrackingIdGenerator();


  /**
   * Stores the collaborators and reads the three sizes from settings once, so later settings
   * changes do not affect this instance's queue capacity, worker count or bulk size.
   */
  public BatchIndexer(IndexExecutorDBHelper dbHelper,
      IndexAdmin indexAdmin,
      IndexExecutorClusterHelper clusterHelper,
      FTSSettings ftsSettings,
      IndexExecutor indexer,
      SearchClusterAdminInternal searchClusterAdmin,
      PegaSearcher pegaSearcher,
      BulkIndexProvider bulkIndexProvider,
      FTSDataModelCacheImpl dataCache,
      PegaIndexAdmin pegaIndexAdmin,
      IndexHelper indexHelperAPI) {
    this.indexAdmin = indexAdmin;
    this.dbHelper = dbHelper;
    this.clusterHelper = clusterHelper;
    this.indexer = indexer;
    this.ftssettings = ftsSettings;
    this.bulkIndexProvider = bulkIndexProvider;
    this.pegaSearcher = pegaSearcher;
    this.dataCache = dataCache;
    this.pegaIndexAdmin = pegaIndexAdmin;
    this.searchClusterAdmin = searchClusterAdmin;
    this.indexHelperAPI = indexHelperAPI;

    N_WORKERS = ftsSettings.getBatchNumOfWorkers();
    WORK_QUEUE_SZ = ftsSettings.getBatchWorkQueueSize();
    BULK_SZ = ftsSettings.getBatchRequestBatchSize();
    batchStatus = new BatchStatus();
    // ArrayBlockingQueue needs a positive capacity, so a work queue size setting of zero or less
    // makes this constructor throw IllegalArgumentException, even when legacy mode is never used.
    workQueue = new ArrayBlockingQueue<>(WORK_QUEUE_SZ);
    // One permit allows at most one driver run at a time. Extra release calls would raise the
    // count above one.
    batchAvailable = new Semaphore(1);
  }

  /*
   * Bulk index the specified classes, synchronously or asynchronously.
   * This is the root invocation to start re-indexing of one or all indexes.
   */
  public void buildIndex(boolean async, IndexMode mode, List<String> classes, ParameterPage params) {

    // Overwrites any pzTrackId the caller supplied. The queued activity receives this same page,
    // so the asynchronous run and this call log under one id.
    params.put("pzTrackId", trackingIdGenerator.nextTrackingId());

    if (oLog.isDebugEnabled()) {
      oLog.debug("[Track: '%s'] Entering build index request. Current batch status is '%s'.", params.get("pzTrackId"), batchStatus.getState());
    }
    // A refused initialization means this instance already has a request in progress. The request
    // is rejected before the refresh interval is changed, so the running batch is not affected.
    if (!batchStatus.initialize(RequestStatus.State.READY)) {
      throw new FTSIndexRequestInProgressException("[Track: '%s'] A batch indexing request is currently in progress by this instance.");
    }

    // The helper travels inside the parameter page, so the queued activity and _buildIndex can get
    // the index name, base class and indexer type without extra arguments.
    IndexDetailsHelper indexDetailsHelper = (IndexDetailsHelper) params.getParameterValue("indexdetails_helper");

    // "-1" turns periodic refresh off for the bulk load. It is set back to "5s" by
    // resetBatchIndexer, by the sync-in-progress exit in _buildIndex and by the cancel paths.
    updateRefreshInterval("-1", indexDetailsHelper);

    // If asynchronous, then queue the batch activity. If synchronous, then proceed with build index.
    if (async) {
      oLog.debug("[Track: '%s'] Build index request is asynchronous, queuing requestor batch activity", params.get("pzTrackId"));
      try {
        // Queuing uses the requestor of the thread bound to the current context, so the activity
        // runs as a batch activity of that requestor rather than on this thread.
        PRThread thread = getPRThread();
        PRRequestor requestor = thread.getRequestor();
        if (oLog.isDebugEnabled()) {
          oLog.debug("[Track: '%s'] Batch indexing request of type '%s' with parameters: classes: {%s}, requestor: '%s'", params.get("pzTrackId"), mode, classes, requestor.getId());
        }
        // Build index is asynchronous; enqueue the activity to run in batch
        requestor.queueBatchActivity(ACTIVITY_CLASS, ACTIVITY_NAME, params);
        // The asynchronous path returns at once. The semaphore has not been taken yet; that
        // happens only when the activity reaches the driver branch of _buildIndex.
        return;
      } catch (Throwable t) {
        // Only a failure to queue the activity reaches this point. The status is set to FAILED
        // with the cause's message before the throwable is passed up through IndexUtils.rethrow.
        batchStatus.setStatus(RequestStatus.State.FAILED, t.getMessage());
        if (oLog.isDebugEnabled()) {
          oLog.debug("[Track: '%s'] Build index request terminated with a failure. Current batch status is '%s'.", params.get("pzTrackId"), batchStatus.getState());
        }
        IndexUtils.rethrow(t);
      }
    } else {
      // Build index request is synchronous
      if (oLog.isDebugEnabled()) {
        oLog.debug("[Track: '%s'] Build index request is synchronous", params.get("pzTrackId"));
      }
      // The synchronous path runs the whole driver on the calling thread, so this call returns
      // only after performDriverTask and its completion bookkeeping are done.
      _buildIndex(params);
    }
    if (oLog.isDebugEnabled()) {
      oLog.debug("[Track: '%s'] Leaving build index request. Current batch status is '%s'.", params.get("pzTrackId"), batchStatus.getState());
    }
  }

  /*
   * Invoked by the batch activity queued in buildIndex, or directly for synchronous requests.
   */
  public void _buildIndex(ParameterPage parameterPage) {

    PRThread thread = getPRThread();
    // The id is added only when it is missing, so an id set by buildIndex carries over into the
    // queued activity's logs.
    if (!parameterPage.containsKey("pzTrackId")) {
      parameterPage.put("pzTrackId", trackingIdGenerator.nextTrackingId());
    }
    // invocation_type must be present. A null value fails with a NullPointerException at the
    // equals call, before any semaphore or log entry is touched.
    String invocationType = parameterPage.getString("invocation_type");

    final IndexDetailsHelper indexDetailsHelper = (IndexDetailsHelper) parameterPage.getParameterValue("indexdetails_helper");

    if (oLog.isDebugEnabled()) {
      oLog.debug("[Track: '%s'] Starting synchronous batch indexing, invocation type: '%s', index: '%s'", parameterPage.get("pzTrackId"), invocationType, indexDetailsHelper.getIndexName());
    }

    // Driver order: take the semaphore, refuse if a sync is running, record a log entry, mark
    // RUNNING, then index. The semaphore is released in each exit path after it was taken.
    if (invocationType.equals("driver")) {
      IndexMode mode = (IndexMode) parameterPage.getParameterValue("indexing_mode");
      List<String> classes = (List<String>) parameterPage.getParameterValue("indexing_classes");
      String tenantName = (String) parameterPage.getParameterValue("indexing_tenant");

      // tryAcquire does not wait. A second request that arrives while a batch holds the permit
      // logs a warning and resets the status instead of queuing behind the first one.
      if (!tryAcquireBatch()) {
        oLog.warnForced("[Track: '%s'] A batch indexing request is currently in progress by this instance.", parameterPage.get("pzTrackId"));
        batchStatus.setState(RequestStatus.State.INITIALIZED);
        return;
      }

      // A running sync operation on this index blocks the rebuild. This exit restores the "5s"
      // refresh interval that buildIndex changed and gives back the permit it had just taken.
      boolean isSyncInProgress = clusterHelper.isSyncInProgressForIndex(thread, indexDetailsHelper);
      if (isSyncInProgress) {
        oLog.warnForced("[Track: '%s'] A sync operation is currently in progress by this instance.", parameterPage.get("pzTrackId"));
        batchStatus.setState(RequestStatus.State.INITIALIZED);
        updateRefreshInterval("5s", indexDetailsHelper);
        releaseBatchAvailable();
        return;
      }

      // The log DAO returns an empty Optional when it does not add a new entry, in which case the
      // permit is released and the status goes back to INITIALIZED. The status page it returns is
      // later used to record the run's outcome.
      final Optional<ClipboardPage> maybeStatusPage = getLogClusterTableDAOInstance()
        .addIndexingLogIfIsNotAlreadyInProgress(mode, classes, dbHelper.getDataProvider(), thread, indexDetailsHelper.getIndexName(), false);
      if (!maybeStatusPage.isPresent()) {
        releaseBatchAvailable();
        batchStatus.setState(RequestStatus.State.INITIALIZED);
        return;
      }
      final ClipboardPage statusPage = maybeStatusPage.get();
      // RUNNING is set only after a log entry exists. From this point the finally block always
      // goes through markIndexingCompleteAndReleaseBatch.
      batchStatus.setState(RequestStatus.State.RUNNING);
      try {
        // Free-space validation runs only when isUsableSpaceValidationRequired holds. If the
        // cluster helper throws, the catch block marks the run FAILED before any indexing starts.
        if (isUsableSpaceValidationRequired(thread, ftssettings, getDataAdminProductDAO())) {
          clusterHelper.validateNodeUsableSpace(indexDetailsHelper);
        }
        if (oLog.isDebugEnabled()) {
          oLog.debug("[Track: '%s'] Starting driver task", parameterPage.get("pzTrackId"));
        }
        performDriverTask(mode, classes, tenantName, parameterPage, thread, statusPage);
        if (oLog.isDebugEnabled()) {
          oLog.debug("[Track: '%s'] Driver task completed, saving last index build time and indexing state.", parameterPage.get("pzTrackId"));
        }
        // performDriverTask records its own cancellations and expected failures in batchStatus
        // instead of throwing, so this check is what keeps the last build time and COMPLETED state
        // from being written after such a run.
        if (!batchStatus.isFailedOrCancelled()) {
          getFTSNodesDAOInstance().updateLastIndexBuiltDateTime(thread);
          batchStatus.setState(RequestStatus.State.COMPLETED);
        }
        // This check runs after the driver whether or not the run succeeded; performSwitchover
        // then applies its own conditions on mode and settings.
        if (useLegacyBatchIndexing()) {
          if (oLog.isDebugEnabled()) {
            oLog.debug("[Track: '%s'] Automatic switch-over to legacy batch indexing performed.", parameterPage.get("pzTrackId"));
          }
          performSwitchover(mode, parameterPage.getString("pzTrackId"));
        }
      } catch (Throwable t) {
        oLog.error(t, "[Track: '%s'] Caught exception while performing bulk indexing", parameterPage.get("pzTrackId"));
        // A throwable with a blank message is replaced by a generic message naming the index, so
        // the status always carries readable text before the throwable is rethrown.
        if (StringUtils.isBlank(t.getMessage())) {
          batchStatus.setStatus(RequestStatus.State.FAILED, "An exception occurred while performing bulk indexing of "+ indexDetailsHelper.getIndexName() + " index. Please check the logs for exception trace");
        } else {
          batchStatus.setStatus(RequestStatus.State.FAILED, t.getMessage());
        }
        IndexUtils.rethrow(t);
      } finally {
        // Runs after success, failure and rethrow alike. In queue-processor mode the log entry is
        // resolved later, when the poison pill is processed, so this call only releases the permit
        // there.
        markIndexingCompleteAndReleaseBatch(thread, indexDetailsHelper, mode, classes, statusPage);
      }
    }
    else {

      // Non-driver invocations are legacy worker activities. In queue-processor mode there is
      // nothing to do here, because the work arrives as queue messages for performWorkerTask.
      if (useLegacyBatchIndexing()) {
        if (oLog.isDebugEnabled()) {
          oLog.debug("[Track: '%s'] Starting legacy worker task.", parameterPage.get("pzTrackId"));
        }
        performWorkerTaskLegacy(thread, indexDetailsHelper);
      } else {
        if (oLog.isDebugEnabled()) {
          oLog.debug("[Track: '%s'] Nothing more to do here.", parameterPage.get("pzTrackId"));
        }
      }
    }
  }

  private void markIndexingCompleteAndReleaseBatch(PRThread thread, IndexDetailsHelper indexDetailsHelper, IndexMode mode,
                                                   List<String> classes, ClipboardPage statusPage) {
    // The nested try/finally releases the permit even if marking the legacy log entry complete
    // throws, so one failed update does not block every later batch.
    try {
      if (useLegacyBatchIndexing()) {
        markLegacyIndexingAsComplete(thread, indexDetailsHelper, mode, classes, statusPage);
      }
    } finally {
      releaseBatchAvailable();
    }
  }

  void releaseBatchAvailable() {
    // Semaphore.release adds a permit even when none is held, so each call must match an earlier
    // successful acquire or the semaphore would allow two batches at once.
    batchAvailable.release();
  }
  /**
   * Returns false at once when another batch holds the permit; callers treat that as "a batch is
   * running" instead of waiting.
   */
  boolean tryAcquireBatch() { return batchAvailable.tryAcquire(); }

  @Deprecated
  private void performSwitchover(IndexMode mode, String trackingId) {
    // Switching applies only to a full reindex, while not already in distributed search mode, and
    // with indexing enabled. Partial or class-limited builds never change the search mode.
    if (mode == IndexMode.ALL && !ftssettings.isDistributedSearchMode() && ftssettings.isIndexingEnabled()) {
      for (IndexType indexType : IndexType.values()) {
        // HELP and CUSTOM indexes, and types with indexing disabled, are ignored. If dummySearch
        // returns false for any remaining type, the method returns and leaves the mode unchanged.
        if (indexType != IndexType.HELP && indexType != IndexType.CUSTOM &&
            ftssettings.isIndexingEnabled(indexType) &&
            !pegaSearcher.dummySearch(indexType.asLowerString())) {
          if (oLog.isWarnEnabled()) {
            oLog.warn("[Track: '%s'] Switching over failed for index %s, indexing still in progress", trackingId, indexType);
          }
          return;
        }
      }

      if (oLog.isDebugEnabled()) {
        oLog.debug("[Track: '%s'] Switching over to distributed search mode.", trackingId);
      }
      // This is reached only when every checked index type passed dummySearch.
      this.ftssettings.setDistributedSearchMode(true);
    }
  }

  private void performDriverTask(IndexMode mode, List<String> classes, String tenantName, ParameterPage parentParam,
                                 PRThread thread, final ClipboardPage statusPage) {

    // The requestor is taken from the thread, and its waitOnAllBatchActivities in the outer
    // finally keeps this method from returning while its batch activities are still running.
    PRRequestor requestor = thread.getRequestor();
    String trackingId = parentParam.getString("pzTrackId");

    final long startTime = System.currentTimeMillis();
    logTimerOutput(log -> log.debug("[Track: '%s'] Batch (Driver) Requestor [%s], Begin Time [%s]",trackingId, requestor.getId(), new Date()));

    if (requestor != null) {
      requestor.setIgnoreDBByteGovernor(false);
    }

    IndexDetailsHelper indexDetailsHelper = (IndexDetailsHelper) parentParam.getParameterValue("indexdetails_helper");
    // The index type string from the parameters is turned into an enum here; it labels every
    // class, dummy and poison message this run enqueues.
    IndexType indexType = IndexType.enumOf(parentParam.getString("index_type"));

    // In legacy mode the worker activities are queued before any work is produced, so consumers
    // are already polling workQueue when the first items arrive.
    initializeBatchRequestor(parentParam, requestor, indexDetailsHelper);

    try {
      try {
        // The tenant filter stays null when no tenant name was given or when the name is not in
        // the tenant cache. deleteInstance then sends a null value for the tenant key of its
        // delete query.
        String filterTenantId = null;
        if (tenantName != null) {
          ITenantInformation tenantInfo = getTenantInfo(tenantName);
          if (tenantInfo != null) {
            filterTenantId = tenantInfo.getTenantHash();
          }
        }

        boolean isMT = IndexUtils.isMultiTenantEnvironment(thread);

        // Makes sure the index exists before classes are listed. For a full reindex
        // processClassInstances deletes it and creates it again.
        createIndex(indexDetailsHelper);
        Map<String, List<InstanceType>> allClasses = dbHelper.getClassTypes(indexDetailsHelper.getIndexName(), indexDetailsHelper.getBaseClassName(), isMT, thread);
        // The result is keyed by tenant id and holds only the classes that pass the mode, class
        // list, skip and dedicated-index filters. This step also stores the estimated instance
        // count in batchStatus.
        Map<String, List<InstanceType>> candidateClasses = skipClassesAndEstimateInstCount(mode, classes, thread, isMT, allClasses,
            indexDetailsHelper, trackingId);

        processClassInstances(thread, requestor, filterTenantId, isMT, candidateClasses, parentParam, indexType, indexDetailsHelper, mode);

        // If all indexes have been requested, add the special dummy document.
        if (mode == IndexMode.ALL) {
          if(!useLegacyBatchIndexing()) {
            deleteDummyDocument(indexDetailsHelper.getIndexName(), parentParam);
            enqueueClassForKeyProcessing(new WorkItem(WorkItem.Type.DUMMY, trackingId), thread, indexType, mode, indexDetailsHelper);
          } else {
            indexDummyDocumentLegacy(trackingId);
          }
        }
      } finally {
        // The poison pill is queued even when class processing throws, so legacy workers stop
        // polling and the queue-processor side gets the message that resolves the log entry.
        if(useLegacyBatchIndexing()) {
          putPoisonPillInWorkQueue(trackingId);
        } else {
          // The poison class message carries the mode, class list, status page and estimated
          // count, so its consumer can resolve the log entry and send the completion mail without
          // this thread.
          enqueuePoisonPillClassForKeyProcessing(thread, indexType, indexDetailsHelper, mode, classes, statusPage,
              QueueProvider.getInstance(), new IndexMessageHelper(trackingId));
        }
      }
    } catch (CancelledException ce) {
      String message = "Batch (Driver) has been cancelled.";
      oLog.warn("[Track: '%s'] " + message, trackingId);
      // Cancellation and interruption are recorded as CANCELLED and not rethrown. For interruption
      // the thread's interrupt flag is set again so code further up can still see it.
      batchStatus.setStatus(RequestStatus.State.CANCELLED, message);
      oLog.debug("Error trace: ", ce);
    } catch (InterruptedException ie) {
      String message = "Batch (Driver) has been interrupted.";
      oLog.warn("[Track: '%s'] " + message, trackingId);
      batchStatus.setStatus(RequestStatus.State.CANCELLED, message);
      oLog.debug("Error trace: ", ie);
      Thread.currentThread().interrupt();
    } catch (FTSMasterNotAvailableException ie) {
      oLog.error("[Track: '%s'] Batch indexing request failed. Possible cause: Master node is not reachable.", trackingId);
      // Failures of the search cluster are recorded as FAILED with a fixed message and not
      // rethrown; _buildIndex then skips the completion steps because isFailedOrCancelled is true.
      batchStatus.setStatus(RequestStatus.State.FAILED, "Batch indexing request failed. Possible cause: Master node is not reachable.");
        oLog.debug("Error trace: ", ie);
    } catch (FTSIndexRequestFailedException ee) {
      oLog.error("[Track: '%s'] Indexing request failed. Please contact your system administrator.", trackingId);
      batchStatus.setStatus(RequestStatus.State.FAILED, "Indexing request failed. Please contact your system administrator.");
        oLog.debug("Error trace: ", ee);
    } finally {
      // Runs on every exit path. In legacy mode this waits for the worker activities queued by
      // initializeBatchRequestor, so refresh and the caller's final status see their results.
      requestor.waitOnAllBatchActivities();
    }
    // Refresh and optimize run only for runs that were not failed or cancelled, so a cancelled
    // rebuild does not make a partial index visible through this path.
    if (!batchStatus.isFailedOrCancelled()) {
      String indexName = indexDetailsHelper.getIndexName();
      if (oLog.isDebugEnabled()) {
        oLog.debug("[Track: '%s'] Refreshing index '%s'", trackingId, indexName);
      }
      indexAdmin.refreshIndex(indexName);
      if (oLog.isDebugEnabled()) {
        oLog.debug("[Track: '%s'] Optimizing index '%s'", trackingId, indexName);
      }
      indexAdmin.optimizeIndex(indexName);
    }
    logTimerOutput(log -> log.debug("[Track: '%s'] Batch (Driver) End Time [%s], Time Taken (ms) [%s]", trackingId, new Date(), (System.currentTimeMillis() - startTime)));
  }

  @Deprecated
  private void initializeBatchRequestor(ParameterPage parentParam, PRRequestor requestor, IndexDetailsHelper indexDetailsHelper) {
    // Builds one parameter page shared by all workers: the worker invocation type, the caller's
    // this_reference and the index helper. In queue-processor mode nothing is queued.
    if (useLegacyBatchIndexing()) {
      ParameterPage params = dbHelper.getSessionProvider().ctorParameterPage();

      params.put("invocation_type", BatchIndexer.PARAM_INVOCATION_WORKER);
      params.put("this_reference", parentParam.get("this_reference"));
      params.put("indexdetails_helper", indexDetailsHelper);

      // Queues N_WORKERS activities with the trailing argument null. With a setting of 0, no
      // worker would consume workQueue, and the driver's offer loops would wait until cancelled.
      for (int i = 0; i < N_WORKERS; i++) {
        requestor.queueBatchActivity(ACTIVITY_CLASS,
            ACTIVITY_NAME,
            params,
            null);
      }
    }
  }

  private void clearActivityStepStatus() {
    // Only in queue-processor mode, and only when the step status's worst severity equals exactly
    // 30, is the status cleared. Other severities are left in place for the activity that invoked
    // the driver.
    if (!useLegacyBatchIndexing()) {
      ProcessingStatus status = getPRThread().getStepStatus();
      if (status != null && status.getWorstSeverity() == 30) {
        status.clear();
      }
    }
  }

  // Resets the in-memory status, marks indexing log record as complete when the indexing tasks are done
  @VisibleForTesting
  void markDistributedIndexingAsComplete(PRThread thread, IndexDetailsHelper indexDetailsHelper,
                                         IndexMode indexMode, List<String> classes, String statusPageKey) {
    // Called from processPoisonPill in queue-processor mode. The log entry is found by the status
    // page key carried on the poison message, not by index name.
    if (oLog.isDebugEnabled()) {
      oLog.debug("Updating log record as complete: " + statusPageKey);
    }

    getLogClusterTableDAOInstance().resolveIndexEntryAsCompleteForType(
        getPRThread(), dbHelper.getDataProvider(), statusPageKey);

    resetBatchIndexer(thread, indexDetailsHelper, indexMode, classes);
  }

  // Resets the in-memory status, marks indexing log record as complete when the indexing tasks are done
  @Deprecated
  void markLegacyIndexingAsComplete(PRThread thread, IndexDetailsHelper indexDetailsHelper,
                                    IndexMode indexMode, List<String> classes, ClipboardPage statusPage) {

    // A null status page skips the database update but still resets the indexer, so notifications
    // and the refresh interval are handled either way.
    oLog.debug("Updating indexing log record as complete for legacy indexing");
    if (statusPage != null) {
      // populateStatusPage copies the current batchStatus onto the status page before it is saved,
      // so the log entry records the final state and counts of this run.
      getLogClusterTableDAOInstance().updateIndexingLog(
          IndexUtils.populateStatusPage(batchStatus, statusPage, thread), thread);
    }
    resetBatchIndexer(thread, indexDetailsHelper, indexMode, classes);
  }

  void resetBatchIndexer(PRThread thread, IndexDetailsHelper indexDetailsHelper,
                         IndexMode indexMode, List<String> classes) {

    // Send the completion email notification.
    dbHelper.sendMailNotificationFinished(indexMode, classes, indexDetailsHelper, thread, ftssettings, QueueProvider.getInstance());

    // Clearing workQueue drops any item left over, including the poison pill that workers keep
    // passing on, so the next legacy run does not stop at once.
    if (useLegacyBatchIndexing()) {
      // Reset the work queue for the next run.
      workQueue.clear();
    }
    // The flag is cleared under the same lock used to set it in cancelLegacyBatchJob, so a cancel
    // of this run does not carry over into the next one.
    synchronized (this) {
      // Reset the cancellation flag
      cancelled = false;
    }
    // Remove the temporary POI files
    IndexUtils.removeTempPOIFiles();
    // Refresh is set back to "5s" last, after the index work for this run is done.
    updateRefreshInterval("5s", indexDetailsHelper);
  }

  /* Deletes the dummy document from the given index.
   */
  private void deleteDummyDocument(String indexName, ParameterPage params) {

    // The dummy document is addressed with a fixed compound id and a non-tenant document id, so it
    // is the same document in every run on a given index.
    String indexLowercase = indexName.toLowerCase();
    String compoundId = "dummyindexasqwertyuiopasdf";
    String docId = IndexUtils.getDocId(compoundId, null, false /*is not multi tenant*/);

    Multimap<String, Object> jsonMap = ArrayListMultimap.create();
    jsonMap.put("_instancename", "dummyindexasqwertyuiopasdf");
    JSONObject json = new JSONObject(jsonMap.asMap());

    IndexContent indexContent = new IndexContent(json, indexLowercase, docId);
    try {
      if (oLog.isDebugEnabled()) {
        oLog.debug("[Track: '%s'] Deleting dummy document from index '%s'", params.get("pzTrackId"), indexName);
      }
      indexer.deleteDocumentById(indexContent);
    } catch (FTSMasterNotAvailableException | FTSIndexRequestFailedException e) {
      oLog.error(e, "[Track: '%s'] Unable to delete dummy document from index '%s'", params.get("pzTrackId"), indexName);
    }
  }

  private void createIndex(IndexDetailsHelper indexDetailsHelper) {
    // Only the names "rule", "data" and "work" use the shared index creation path. Any other index
    // name is treated as a dedicated index and created from the helper's base class.
    Set<String> indexes = new HashSet<>();
    indexes.add("rule");
    indexes.add("data");
    indexes.add("work");
    indexes = Collections.unmodifiableSet(indexes);
    //Based on the index name, create dedicated and non dedicated index
    if (indexes.contains(indexDetailsHelper.getIndexName())) {
      // For example, an index named "data" goes through indexAdmin.createIndex with the data
      // builder's settings, while a dedicated index goes through createDedicatedIndex with the
      // flags false and true.
      indexAdmin.createIndex(indexDetailsHelper.getIndexName(), getIndexContent(indexDetailsHelper));
    } else {
      ((PegaIndexAdminInternal) pegaIndexAdmin).createDedicatedIndex(indexDetailsHelper.getBaseClassName(), false, true);
    }
  }

  private IndexRequestContent getIndexContent(IndexDetailsHelper indexDetailsHelper) {

    IndexRequestContent indexRequestContent = null;

    // "rule" and "data" get their own builders, and every other name, including "work", gets the
    // work builder.
    if (indexDetailsHelper.getIndexName().equals("rule")) {
      indexRequestContent = RuleIndexBuilder.getInstance().createIndexBuilder();
    } else if (indexDetailsHelper.getIndexName().equals("data")) {
      indexRequestContent = DataIndexBuilder.getInstance().createIndexBuilder();
    } else {
      indexRequestContent = WorkIndexBuilder.getInstance().createIndexBuilder();
    }

    // The rule index keeps its builder's shard count. Data, work and other indexes take the shard
    // count from settings.
    if (!indexDetailsHelper.getIndexName().equals("rule")) {
      indexRequestContent.setNumberOfShards(ftssettings.getNumOfShards());
    }

    // Replica count is set for every index type and is derived by IndexUtils from settings and
    // cluster state.
    indexRequestContent.setNumberOfReplicas(IndexUtils.getReplicaCount(ftssettings, indexAdmin, searchClusterAdmin));

    return indexRequestContent;
  }

  ITenantInformation getTenantInfo(String tenantName) {
    // Looks the tenant up by name in the session provider's tenant information cache. A null
    // result is allowed, and performDriverTask then indexes without a tenant filter.
    return dbHelper.getSessionProvider().getTenantInformationCache().getInfoForName(tenantName);
  }

  /**
   * Poison pill is added to the work queue to indicate that work is completely over.
   */
  @Deprecated
  private void putPoisonPillInWorkQueue(String trackingId) throws InterruptedException, CancelledException {
    // In queue-processor mode the first pass sets success without offering anything. Otherwise the
    // loop offers in 100 ms steps and checks the cancelled flag after each try, so a full queue
    // cannot hang the driver once a cancel is requested.
    boolean success = false;

    do {
      WorkItem item = new WorkItem(WorkItem.Type.POISON, trackingId);
      if (!useLegacyBatchIndexing()) {
        success = true;
      } else {
        success = workQueue.offer(item, 100, TimeUnit.MILLISECONDS);
      }
      if (cancelled) {
        throwCancelledException();
      }
    } while (!success);
  }

  private void throwCancelledException() throws CancelledException {
    // Single throw point for the legacy loops. The CancelledException reaches the catch blocks in
    // performDriverTask and performWorkerTaskLegacy, which mark the run CANCELLED.
    throw new CancelledException();
  }

  private void processClassInstances(final PRThread thread, PRRequestor requestor, 
                                     String filterTenantId,
                                     boolean isMT, Map<String, List<InstanceType>> candidateClasses,
                                     ParameterPage params,
                                     IndexType indexType, IndexDetailsHelper detailsHelper, IndexMode mode) throws InterruptedException, CancelledException {

    String indexName = detailsHelper.getIndexName();
    final String trackingId = (String)params.get("pzTrackId");

    if (oLog.isDebugEnabled()) {
      oLog.debug("[Track: '%s'] Driver task: beginning to process class instances for batch indexing, index = '%s'", trackingId, indexName);
    }

    // For a full reindex, drop and recreate the whole index before repopulating it.
    if (mode == IndexMode.ALL) {
      // delete all entries for this indextype aka indexname
      String chosenIndex = indexName;

      long deletionStartTime = System.currentTimeMillis();
      indexAdmin.deleteIndex(chosenIndex);
      if (!indexAdmin.indexExists(chosenIndex)) {
        createIndex(detailsHelper);
        oLog.infoForced("[Track: '%s'] Index '%s' was successfully recreated.", trackingId, chosenIndex);

        long deletionEndTime = System.currentTimeMillis();
        logTimerOutput(log -> log.debug("[Track: '%s'] Deleted all entries from index '%s' and took %d ms.",
        trackingId, chosenIndex, deletionEndTime - deletionStartTime));
      } else {
        oLog.warnForced("[Track: '%s'] Index '%s' was not cleared successfully before reindexing", trackingId, chosenIndex);
      }

    }

    try {
      // delete all entries for this indextype aka indexname for every class/tenant combination
      for (java.util.Map.Entry<String,List<InstanceType>> entry : candidateClasses.entrySet()) {
        String tenantId = entry.getKey();
        try {
          if (tenantId != null) {
            dbHelper.setTenantContext(tenantId, thread);
          }

          Map<String, String> deleteKeyMap = new HashMap<>();
          // The counter starts at 1 and goes up after each class that is handed off, giving
          // per-class tracking ids. A class skipped for a missing table does not advance it. For
          // example, with classes A, B (no table) and C, A gets 1 and both B and C get 2.
          int discriminator = 1;
          for (InstanceType instanceType : entry.getValue()) {
            final String trackingIdWithCounter = TrackingIdUtils.trackingIdWithClassCounter(trackingId, discriminator);
            // For a dedicated index, the delete target becomes the lowercase indexer type followed
            // by "*", a pattern over every index of that type. The variable is reassigned, so the
            // final debug message shows the pattern.
            if (detailsHelper.isDedicatedIndex()) {
              indexName = new StringBuilder(detailsHelper.getIndexerType().asLowerString()).append("*").toString();
            }
            // Each class's existing documents are deleted before it is re-fed, so documents for
            // instances that no longer exist do not remain after the run.
            deleteInstance(filterTenantId, indexName, deleteKeyMap, instanceType, trackingIdWithCounter);

            boolean isInternalClass = true;
            // isInternalClass starts as true so that a database error during the check still
            // indexes the class as internal. Only a missing table skips the class, after its
            // documents were already deleted.
            try {
                isInternalClass = checkIsInternalClass(thread, instanceType, trackingIdWithCounter);
            } catch (NonexistentTableException nte) {
                continue;
            }

            processInternalOrExternalClasses(thread, isMT, instanceType, isInternalClass, params, indexType, mode, detailsHelper, trackingIdWithCounter);

            // Called once per handed-off class, through IndexUtils, on the requestor of the driver
            // run.
            updateLastAccess(requestor);
            ++discriminator;
          }
        } finally {
          if (tenantId != null) {
            dbHelper.resetTenantContext(thread);
          }
        }
      }
    } finally {
      if (oLog.isDebugEnabled()) {
        oLog.debug("[Track: '%s'] Driver task: finished processing classes batch indexing, index = '%s'", trackingId, indexName);
      }
      // Runs even when class processing throws, so the step status is cleared before the exception
      // reaches the caller.
      clearActivityStepStatus();
    }
  }

  private void deleteInstance(final String filterTenantId, final String indexName,
                                Map<String, String> deleteKeyMap, final InstanceType instanceType,
                                final String trackingId) {
      // The delete runs under RetryOperation with the arguments 3 and 500. The key map is filled
      // at the start of each attempt, so a retry after a failed attempt sends the same two keys
      // again.
      RetryOperation.execute( new RetryOperation.RetryableOperation<Boolean>() {
          public String getOperation() { return  "INDEX_DELETE"; }
          public Boolean execute() {
              logTimerOutput(log -> log.debug("[Track: '%s'] Deleting entries from index '%s' for class '%s'", trackingId, indexName, instanceType.className));
              // Matching is on the raw class name and raw tenant id fields. With a null tenant
              // filter the query carries a null tenant value.
              deleteKeyMap.put("pxObjClass.raw", instanceType.className);
              deleteKeyMap.put("_tenantid.raw", filterTenantId);
              long deletionStartTime = System.currentTimeMillis();
              long deletedCount = indexer.deleteDocuments(getListForSingleEntry(deleteKeyMap), indexName);
              long deletionEndTime = System.currentTimeMillis();
              if (oLog.isDebugEnabled()) {
                  oLog.debug("[Track: '%s'] Deleted %d entries from index '%s' for class '%s'",trackingId, deletedCount, indexName, instanceType.className);

              }
              logTimerOutput(log -> log.debug("[Track: '%s'] Deleted %d entries from index '%s' and took %d ms.",
                      trackingId, deletedCount, indexName, deletionEndTime - deletionStartTime));
              // The map is shared by every class of one tenant in processClassInstances, so it is
              // cleared after a successful delete to keep the next class's query from starting
              // with stale keys.
              deleteKeyMap.clear();
              return true;
          }
    }, 3, 500);
  }

  private boolean checkIsInternalClass(PRThread thread, InstanceType instanceType, final String trackingId)
        throws NonexistentTableException
  {
      boolean isInternalClass = true;

      try {
          // A class counts as internal exactly when it is not mapped to an external table.
          isInternalClass = !dbHelper.isClassMappedToExternalTable(instanceType.className, thread);
      } catch (NonexistentTableException nte) {
          throw nte;
      } catch (DatabaseException de) {
          oLog.warnForced(de, "[Track: '%s'] Failed to determine if the class '%s' is mapped to an external table.", trackingId, instanceType.className);
      }
      return isInternalClass;
  }

  private void processInternalOrExternalClasses(PRThread thread, boolean isMT, InstanceType instanceType, boolean isInternalClass,
                                                ParameterPage params, IndexType indexType, IndexMode mode,
                                                IndexDetailsHelper detailsHelper, String trackingId)
      throws InterruptedException, CancelledException {
    // Next process the class instances
    if (isInternalClass) {
      if (!useLegacyBatchIndexing()) {
        if (oLog.isDebugEnabled()) {
          oLog.debug("[Track: '%s'] QueueProcessor batch indexing enabled, enqueuing internal class '%s'", trackingId, instanceType.className);
        }
        WorkItem item = new WorkItem(instanceType.tenantId, instanceType.className, instanceType, WorkItem.Type.INTERNAL, trackingId);
        enqueueClassForKeyProcessing(item, thread, indexType, mode, detailsHelper);
      } else {
        if (oLog.isDebugEnabled()) {
          oLog.debug("[Track: '%s'] Legacy batch indexing enabled, processing internal class '%s'", trackingId, instanceType.className);
        }
        processInternalClassLegacy(instanceType, mode, isMT, thread, params);
      }
    } else {
      if (!useLegacyBatchIndexing()) {
        if (oLog.isDebugEnabled()) {
          oLog.debug("[Track: '%s'] QueueProcessor batch indexing enabled, enqueuing external class '%s'", trackingId, instanceType.className);
        }

        WorkItem item = new WorkItem(instanceType.tenantId, instanceType.className, instanceType, WorkItem.Type.EXTERNAL, trackingId);
        enqueueClassForKeyProcessing(item, thread, indexType, mode, detailsHelper);
      } else {
        if (oLog.isDebugEnabled()) {
          oLog.debug("[Track: '%s'] Legacy batch indexing enabled, processing external class '%s'", trackingId, instanceType.className);
        }
        processExternalClassLegacy(instanceType, isMT, thread, indexType, detailsHelper, trackingId);
      }
    }
  }

  private Map<String, List<InstanceType>> skipClassesAndEstimateInstCount(IndexMode mode, List<String> classes, PRThread thread, boolean isMT,
                                                                          Map<String, List<InstanceType>> allClasses,
                                                                          IndexDetailsHelper indexHelper,
                                                                          String trackingId) {
    // Sums the per-tenant estimates into one total, for example 1200 from one tenant plus 300 from
    // another gives 1500, and stores it in batchStatus for progress reporting and for the dummy
    // and poison messages.
    long estimatedCount = 0;
    Map<String, List<InstanceType>> candidateClasses = new HashMap<>();

    for (java.util.Map.Entry<String, List<InstanceType>> entry : allClasses.entrySet()) {
      String tenantId = entry.getKey();

      try {
        // A null tenant id means no tenant context is set, and candidate classes for it are stored
        // under the null key, which HashMap allows.
        if (tenantId != null) {
          dbHelper.setTenantContext(tenantId, thread);
        }
        estimatedCount += processClassInstSkipAndEstimate(mode, classes, thread, isMT, candidateClasses, entry, tenantId, indexHelper, trackingId);
      } finally {
        if (tenantId != null) {
          dbHelper.resetTenantContext(thread);
        }
      }
    }

    
    batchStatus.setEstimatedCount(estimatedCount);
    if (oLog.isDebugEnabled()) {
        oLog.debug("[Track: '%s'] Candidate classes: %s", trackingId, candidateClasses);
        oLog.debug("[Track: '%s'] Estimated count of instances to index: %d", trackingId, estimatedCount);
    }

    return candidateClasses;
  }

  private long processClassInstSkipAndEstimate(IndexMode mode, List<String> classes, PRThread thread,
                                               boolean isMT, Map<String, List<InstanceType>> candidateClasses,
                                               java.util.Map.Entry<String, List<InstanceType>> entry, String tenantId,
                                               IndexDetailsHelper indexHelper, String trackingId)
  {
      long estimatedCount = 0;
      // Descendants of the base class, including the base class itself, are computed once per
      // tenant entry. They are then narrowed to the classes that have their own dedicated index.
      Set<String> descendantsForParentClass = getAllDescendantsForParentClass(getPRThread(),
              indexHelper.getBaseClassName(), true);
      Set<String> classesWithDedicatedIndexes = filterClassesWithDedicatedIndexes(thread, indexHelper.getBaseClassName(), indexHelper.getIndexName(), tenantId,
              descendantsForParentClass, dataCache, ftssettings);

      // A class is skipped when IndexUtils.processClass rejects it for this mode and class list,
      // when the helper's skipThisClass says so, or when it has a dedicated index. For example, if
      // the base class has descendants X and Y and only Y has a dedicated index, only X is added
      // and counted.
      for (InstanceType instanceType : entry.getValue()) {
        // if we are excluding rules or data or data that is derived from one
        if (!IndexUtils.processClass(mode, classes, instanceType.className)) {
          continue;
        }

        // if we are not skipping rules, data or work and the class is not of skipped class names then proceed for index, count
        if (indexHelper.skipThisClass(instanceType.className, thread) ||
                classesWithDedicatedIndexes.contains(instanceType.className)) {
            if (oLog.isTraceEnabled()) {
                oLog.trace("[Track: '%s'] Class '%s' is skipped for batch reindexing " +
                                "- either skip conditions met, or the class has a dedicated index",
                        trackingId, instanceType.className);
            }
          continue;
        }
            if (!candidateClasses.containsKey(tenantId)) {
                candidateClasses.put(tenantId, new ArrayList<>());
            }
            // Only classes that pass every filter are added, and only they add to the estimated
            // count, so skipped classes neither get indexed nor inflate the progress total.
            candidateClasses.get(tenantId).add(instanceType);

            estimatedCount += dbHelper.getEstimatedCount(instanceType, indexHelper.getBaseClassName(), isMT, thread);
      }

      return estimatedCount;
  }

  @Deprecated
  private void performWorkerTaskLegacy(PRThread thread, IndexDetailsHelper indexHelper) {
    // One legacy worker activity. It keeps polling workQueue until it gets the poison pill,
    // buffers documents in its own BulkIndexer, and sends the rest in one final processBulkRequest
    // after the loop.
    oLog.debug("<%s> Batch (Worker), Begin Time: [%s]", Thread.currentThread(), new Date());
    boolean isMT = IndexUtils.isMultiTenantEnvironment(thread);

    // The dictionary and declarative context are reset and clipboard declarative processing is
    // turned off for the whole loop. The finally block turns declarative processing back on.
    resetDictionaryAndDeclarative(thread);
    
    // create a c11n instance document builder that will be used all throughout
    // the life of this worker 
    Document docBuilder = indexHelper.getDocument();

    CountStats cs = new CountStats(0, 0);

    boolean done = false;
    String currentTenantIdOfInstanceType = null;
    String currentItemKey = null;

    Map<String, List<String>> indexMetadataMap = null;
    // The metadata map is registered under the index name before any document is built. Later
    // getDocument calls add to this same map object, so the bulk indexer sees those entries.
    BulkIndexer bulkIndexer = bulkIndexProvider.createInstance(BULK_SZ, false);
    Map<String, Object> indexMappingsMap = new HashMap<>();

    indexMetadataMap = new HashMap<>();
    indexMappingsMap.put(indexHelper.getIndexName(), indexMetadataMap);
    bulkIndexer.setIndexToMappingsMetadata(indexMappingsMap);

    int count = 0;
    //Note: aggressive exception handling is done for legacy mode
    try {
      // indexing loop
      while (!done) {
        // get next filtered instance from work queue

        WorkItem item = null;
        // Waits in 100 ms steps and throws CancelledException once the cancelled flag is set, even
        // if items are still queued.
        item = pollItem();

        currentItemKey = item.key;
        // check tenant name against current tenant in the thread and
        // reset tenant context in the new thread if necessary
        if (isMT && item.type != WorkItem.Type.POISON && item.type != WorkItem.Type.DUMMY) {
          if (item.instanceType.tenantId != null
              && !item.instanceType.tenantId.equals(currentTenantIdOfInstanceType)) {
            dbHelper.setTenantContext(item.instanceType.tenantId, thread);
            currentTenantIdOfInstanceType = item.instanceType.tenantId;
          }
        }
        BulkRequestHelper bulkRequestHelper = new BulkRequestHelper(getPRThread(), ftssettings, dataCache);

        switch (item.type) {
          case INTERNAL:
            if (oLog.isTraceEnabled()) {
              oLog.trace("[Track: '%s'] Batch indexing of '%s' (type '%s') - internal class '%s'", item.trackingId, item.key, item.type, item.instanceType.className);
            }
            // A null document means the instance is gone or could not be read. continue skips the
            // refresh check below, and count goes up only for documents actually added.
            JSONObject json = processWorkerTaskInternal(item, isMT, docBuilder, cs, thread, indexMetadataMap);
            if (json == null) continue;
            count++;
            String docId = IndexUtils.getDocId(item.key, item.tenantId, isMT);
            bulkRequestHelper.addToBulkRequestAndUpdateStats(json, indexHelper, docId, cs, bulkIndexer, batchStatus);
            break;

          case EXTERNAL:

            ResultIteratorResultPackager packager = dbHelper.getCandidatesForExternal(item.instanceType, isMT, thread);
            // A null packager skips the class. Otherwise every row is turned into a document, rows
            // that fail are counted by processWorkerTaskExternal, and the packager is closed in
            // finally even if the loop throws.
            if (packager == null) continue;

            try {
              ResultPageIterator it = packager.getResultIter();
              while (it.hasNext()) {
                if (oLog.isTraceEnabled()) {
                  oLog.trace("[Track: '%s'] Batch indexing of '%s' (type '%s') - external class '%s'", item.trackingId, item.key, item.type, item.instanceType.className);
                }
                json = processWorkerTaskExternal(it, item, docBuilder, cs, isMT, thread, indexMetadataMap);
                if (json == null) {
                  continue;
                }
                bulkRequestHelper.addToBulkRequestAndUpdateStats(json, indexHelper, null, cs, bulkIndexer, batchStatus);
                count++;
              }
            } finally {
              closePackager(item, packager);
            }
            break;
          case DUMMY:
            // A dummy item marks the index as current; only a full reindex queues one.
            indexDummyDocument(indexHelper);
            break;
          case POISON:
            done = true;
            //Put the poison pill back in the queue for other threads to consume
            putPoisonPillInWorkQueue("");
            break;
          default:
            break;
        }
        // Refresh is off during the load, so the worker forces one every 10000 documents. count
        // starts at 0, so a dummy or poison item handled before any document is added also
        // triggers a refresh: 0 % 10000 == 0.
        if (count%10000 == 0) {
          if (oLog.isDebugEnabled()) {
            oLog.debug("[Track: '%s'] Issuing a refresh index for index [%s], as it's disabled during bulk indexing", item.trackingId, indexHelper.getIndexName());
          }
          indexAdmin.refreshIndex(indexHelper.getIndexName());
        }
      }
      // consolidate the stats for this worker
      IndexResponse indexResponse = bulkIndexer.processBulkRequest();
      int[] stats = indexResponse.getCount();
      cs.setSuccess(cs.getSuccess() + stats[0]);
      cs.setFailure(cs.getFailure() + stats[1]);
      
      batchStatus.updateStats(stats[0], stats[1]);

      // For a dedicated index, IndexUtils writes the parse exception details from the bulk
      // response back to the data instance.
      if (indexHelper.isDedicatedIndex()) {
        IndexUtils.updateDataInstanceWithParseExeptionproperties(indexResponse, getPRThread(), indexHelper.getIndexName(),
                indexHelper.getBaseClassName(), ftssettings, dataCache);
      }
    } catch (CancelledException ce) {

      String message = String.format("<%s> Batch (Worker) [%s] has been cancelled...", Thread.currentThread(),
                                               thread.getRequestor().getId());
      oLog.warn(message);
      // Cancellation and interruption return before the final bulk flush, so documents still
      // buffered by this worker are not sent.
      batchStatus.setStatus(RequestStatus.State.CANCELLED, message);
      return;

    } catch (InterruptedException ie) {
      String message = String.format("<%s> Batch (Worker) [%s] has been interrupted...", Thread.currentThread(),
          thread.getRequestor().getId());
      oLog.warn(message);
      batchStatus.setStatus(RequestStatus.State.CANCELLED, message);
      Thread.currentThread().interrupt();
      return;
    } catch (FTSMasterNotAvailableException ie) {
      oLog.error("Batch indexing request failed. Possible cause: Master node is not reachable.");
      batchStatus.setStatus(RequestStatus.State.FAILED, "Batch indexing request failed. Possible cause: Master node is not reachable. "+ie.getMessage());
      // cancel takes the legacy path here. The driver holds the permit, so tryAcquire fails and
      // the cancelled flag is set, which stops the driver and the other workers at their next 100
      // ms check.
      cancel(indexHelper);
      oLog.debug("Error trace: ", ie);
      return;
    } catch (FTSIndexRequestFailedException rfe) {
      oLog.error("Batch indexing request failed.", rfe);
      batchStatus.setStatus(RequestStatus.State.FAILED, "Batch indexing request failed. "+rfe.getMessage());
      cancel(indexHelper);
      oLog.debug("Error trace: ", rfe);
      return;
    } catch (Throwable t) {
      /**
       * Catching benign unhandled exceptions.
       */
      String message = null;
      // The failing instance key is included when one was read, so the FAILED status names the
      // instance that broke the worker.
      if (!StringUtils.isBlank(currentItemKey)) {
        message = String.format("While processing instance [%s], Unhandled exception: [%s]", currentItemKey, t.getMessage());
      }
      else {
        message = "Unhandled exception: " + t.getMessage();
      }
      oLog.error(message, t);
      batchStatus.setStatus(RequestStatus.State.FAILED, message);
      cancelLegacyBatchJob(false, indexHelper);
      IndexUtils.rethrow(t);
      return;
    } finally {
      logTimerOutput(log -> log.debug("Batch (Worker) '%s' Indexed: Success '%s', Failure '%s', thread: '%s'", 
              thread.getRequestor().getId(), cs.getSuccess(), cs.getFailure(), Thread.currentThread().getName()));

      // Turns declarative processing back on, since it was switched off at the start of this
      // worker.
      if (thread != null) {
        restoreClipboardDeclarativeProcessing(thread);
      }

      // In a multi-tenant environment the tenant context set in the loop is reset on every exit
      // path.
      if (isMT) {
        dbHelper.resetTenantContext(thread);
      }
    }
  }

  /**
   * Handles one queue-processor message. Messages are dropped while this instance's batch is
   * failed or cancelled, or while the log DAO reports a cancel in progress for the index.
   */
  public void performWorkerTask(ClipboardPage queuePage, IndexDetailsHelper indexHelper) {
      PRThread thread = getPRThread();
      String trackingId = queuePage.getString("pzTrackId");
      // Discard messages while the batch is failed, cancelled or being cancelled
      if (!batchStatus.isFailedOrCancelled() && !getLogClusterTableDAOInstance()
          .isIndexingCancelInProgressForType(thread, indexHelper.getIndexName(), dbHelper.getDataProvider(),false)) {

          final long startTime = System.currentTimeMillis();

          if (oLog.isDebugEnabled()) {
              oLog.debug("[Track: '%s'] Batch worker begins, instance class = '%s', thread = '%s'", trackingId, queuePage.getStringIfPresent("pyInstanceClass"), Thread.currentThread().getName());
          }

          resetDictionaryAndDeclarative(thread);

          CountStats cs = new CountStats(0, 0);

          String currentItemKey = null;

          // Each message gets a fresh BulkIndexer and metadata map, so nothing is buffered between
          // messages and each message is flushed in its own finally block.
          BulkIndexer bulkIndexer = this.bulkIndexProvider.createInstance(BULK_SZ, false);
          Map<String, Object> indexMappingsMap = new HashMap<>();
          Map<String, List<String>> indexMetadataMap = new HashMap<>();
          indexMappingsMap.put(indexHelper.getIndexName(), indexMetadataMap);
          bulkIndexer.setIndexToMappingsMetadata(indexMappingsMap);

          int count = 0;

          try {

              // pyInstanceClass and pyItemType come from the message. An unknown item type makes
              // getTypeFromString throw IllegalArgumentException, which is wrapped in a
              // PRRuntimeException by the Throwable branch below.
              InstanceType instanceType = new InstanceType(queuePage.getString("pyInstanceClass"));
              WorkItem.Type type = WorkItem.getTypeFromString(queuePage.getString("pyItemType"));

              BulkRequestHelper bulkRequestHelper = new BulkRequestHelper(getPRThread(), ftssettings, dataCache);

              switch (type) {
                  case INTERNAL:
                      InternalClassIndexConsumer internalConsumer =
                              new InternalClassIndexConsumer(dbHelper.getDataProvider(),
                              bulkIndexer, bulkRequestHelper, indexHelper, instanceType, ftssettings);
                      // The internal consumer indexes the keys carried by the message and returns
                      // how many it processed, which feeds the refresh check below.
                      count = internalConsumer.processWorkerTaskInternalWithQP(queuePage, thread, type, indexMetadataMap, cs, batchStatus);
                      break;
                  case EXTERNAL:
                      ExternalTableIndexConsumer externalTableIndexConsumer = new ExternalTableIndexConsumer(thread, ftssettings, dataCache, bulkIndexer, dbHelper);
                      // The external consumer reads the rows described by the message and updates
                      // cs and batchStatus itself. Its return value is added to count.
                      int processedCount = externalTableIndexConsumer.performWorkerTaskExternalTableWithQP(queuePage, instanceType.className, null,
                              false, indexHelper, indexMetadataMap, cs, batchStatus);
                      count += processedCount;
                      break;
                  case DUMMY:
                      new DocumentProcessor(indexAdmin, pegaIndexAdmin, ftssettings, indexHelperAPI).processDummyDocument(thread, queuePage, indexHelper);
                      break;
                  case POISON:
                      processPoisonPill(indexHelper, thread, queuePage, new DocumentProcessor(indexAdmin, pegaIndexAdmin, ftssettings, indexHelperAPI));
                      break;
                  default:
                      break;
              }

              // Same 10000-document refresh rule as the legacy worker, applied per message. A
              // message that adds no documents, such as a dummy or poison message, has count 0 and
              // therefore also forces a refresh.
              if (count % 10000 == 0) {
                  oLog.debug("[Track: '%s'] Issuing a refresh index for index '%s', as it's disabled during bulk indexing", trackingId, indexHelper.getIndexName());
                  indexAdmin.refreshIndex(indexHelper.getIndexName());
              }

          } catch (FTSMasterNotAvailableException ie) {
              oLog.error("Batch indexing request failed. Possible cause: Master node is not reachable.");
              oLog.debug("Error trace: ", ie);
              // Failures are wrapped in PRRuntimeException and rethrown, so the queue processor
              // sees the message as failed. Unlike the legacy worker, batchStatus is not set to
              // FAILED here.
              throw new PRRuntimeException(ie);
          } catch (FTSIndexRequestFailedException rfe) {
              oLog.error("Batch indexing request failed.", rfe);
              oLog.debug("Error trace: ", rfe);
              throw new PRRuntimeException(rfe);
          } catch (Throwable t) {
              /**
               * Catching benign unhandled exceptions.
               */
              String message = null;
              if (!StringUtils.isBlank(currentItemKey)) {
                  message = String.format("[Track: '%s'] While processing instance [%s], Unhandled exception: [%s]", trackingId, currentItemKey, t.getMessage());
              } else {
                  message = "[Track: '"+ trackingId +"] Unhandled exception: " + t.getMessage();
              }
              oLog.error(message, t);
              throw new PRRuntimeException(t);
          } finally {

              // consolidate the stats for this worker
              IndexResponse indexResponse = bulkIndexer.processBulkRequest();
              int[] stats = indexResponse.getCount();
              cs.setSuccess(cs.getSuccess() + stats[0]);
              cs.setFailure(cs.getFailure() + stats[1]);

              batchStatus.updateStats(stats[0], stats[1]);

              if (indexHelper.isDedicatedIndex()) {
                  IndexUtils.updateDataInstanceWithParseExeptionproperties(indexResponse, getPRThread(), indexHelper.getIndexName(),
                          indexHelper.getBaseClassName(), ftssettings, dataCache);
              }

              final long endTime = System.currentTimeMillis();
              logTimerOutput(log -> log.debug("[Track: '%s'] Batch (Worker) '%s' Indexed: Success '%s', Failure '%s', " +
                      "Timestamp: '%s', Elapsed Time: '%s', thread: '%s'",
                      trackingId, thread.getRequestor().getId(), cs.getSuccess(), cs.getFailure(),
                      new Date(), (endTime - startTime), Thread.currentThread().getName()));

              // Turns declarative processing back on after resetDictionaryAndDeclarative switched
              // it off at the start of this message.
              if (thread != null) {
                  restoreClipboardDeclarativeProcessing(thread);
              }

          }
      } else {
          // A dropped message is only logged; it is neither requeued nor counted.
          oLog.infoForced("[Track: '%s'] Batch Job (Worker) for IndexType '%s' is cancelled, thread = '%s'", trackingId, indexHelper.getIndexerType(), Thread.currentThread().getName());
      }
  }

  @VisibleForTesting
  void processPoisonPill(IndexDetailsHelper indexHelper, PRThread thread, ClipboardPage queuePage, DocumentProcessor documentProcessor) {
      // The DocumentProcessor decides whether the poison pill can be handled now. If it cannot,
      // the message is requeued and completion is recorded on a later delivery.
      if (documentProcessor.shouldMessageBeProcessed(thread, queuePage, indexHelper)) {
          IndexMode mode = IndexUtils.getIndexModePropFromPage(queuePage);
          List<String> classes = new ArrayList<>();
          ClipboardProperty classesPage = queuePage.getProperty("pyFilteredClassList");
          // The filtered class list is read with indexes 1 through size, so a list of three
          // classes reads positions 1, 2 and 3.
          for (int i = 1; i <= classesPage.size(); i++) {
              classes.add(classesPage.getStringValue(i));
          }
          String statusPageKey = queuePage.getString("pyStatusPageKey");
          // The status page key sent with the poison message identifies the log entry to resolve,
          // and the mode and classes are passed on for the completion notification.
          markDistributedIndexingAsComplete(thread, indexHelper, mode, classes, statusPageKey);
          logTimerOutput(log -> log.debug("[Track: '%s'] Batch (Worker) [%s] Processed Poison Pill: Timestamp: [%s], thread: '%s'",
                  queuePage.getString("pzTrackId") ,thread.getRequestor().getId(), new Date(), Thread.currentThread().getName()));
      } else {
          documentProcessor.requeueMessage(thread, queuePage, indexHelper);
      }
  }

  // allowing call to restoreClipboardDeclarativeProcessing to be mocked for testing
  void restoreClipboardDeclarativeProcessing(PRThread thread) {
      ((IPRThread)thread).restoreClipboardDeclarativeProcessing();
  }

  // allowing call to reset to be mocked for testing
  @VisibleForTesting
  void resetDictionaryAndDeclarative(PRThread thread) {
      // Each of the three steps is skipped when its object is null. Turning declarative processing
      // off is undone by restoreClipboardDeclarativeProcessing in the worker finally blocks.
      Dictionary theDictionary = thread.getDictionary();
      if (theDictionary != null) {
          theDictionary.reset();
      }

      DeclarativeContext theDeclareContext = getDeclarativeContext(thread);
      if (theDeclareContext != null) {
          theDeclareContext.clear();
      }

      if (thread != null) {
          disableClipboardDeclarativeProcessing(thread);
      }
  }

  @Deprecated
  private JSONObject processWorkerTaskInternal(WorkItem item, boolean isMT, Document docBuilder, CountStats cs,
                                               PRThread thread, Map<String, List<String>> indexMetadataMap) {
    // Returns null in two cases: the instance no longer exists, which is only logged, or reading
    // or building the document threw, which is also counted as a failure in cs.
    JSONObject json = null;
    try {

      ClipboardPage instancePage = dbHelper.readInstance(item.key,
          item.tenantId, item.instanceType, isMT, thread, docBuilder);
      if (instancePage == null) {
        if (oLog.isWarnEnabled()) {
          oLog.warn("[Track: '%s'] Skipped indexing instance with key [%s], instance no longer exists.", item.trackingId, item.key);
        }
        return json;
      }
      // Builds the document for the instance page and adds any new field metadata to the worker's
      // shared metadata map.
      json = docBuilder.getDocument(instancePage, thread, false, indexMetadataMap);

    } catch (DatabaseException de) {
      oLog.warnForced(de, "[Track: '%s'] Failed to index instance with key [%s]", item.trackingId, item.key);
      cs.setFailure(cs.getFailure() + 1);
    } catch (Exception e) {
      oLog.warnForced(e, "[Track: '%s'] Failed to index instance with key [%s]", item.trackingId, item.key);
      cs.setFailure(cs.getFailure() + 1);
    }

    return json;
  }

  @Deprecated
  private JSONObject processWorkerTaskExternal(ResultPageIterator it, WorkItem item, Document docBuilder,
                                               CountStats cs, boolean isMT, PRThread thread, Map<String, List<String>> indexMetadataMap) {

    // Reads exactly one row per call, so the caller must check hasNext first. A failed row is
    // counted and returns null, and the caller moves on to the next row.
    JSONObject jsonMap = null;
    try {

      ClipboardPage instancePage = (ClipboardPage) it.next();

      // External rows get extra properties through the DB helper before the document is built,
      // using the item's key and tenant.
      instancePage = dbHelper.setAdditionalPropertiesForExtInstances(instancePage, item.key,
          item.tenantId, thread, isMT, docBuilder);

      jsonMap = docBuilder.getDocument(instancePage, thread, false, indexMetadataMap);

    } catch (DatabaseException de) {

      oLog.warnForced(de, "Failed to index instance for external class: " + item.instanceType.className);
      cs.setFailure(cs.getFailure() + 1);

    } catch (IOException ie) {

      oLog.warnForced(ie, "Failed to index instance for external class: " + item.instanceType.className);
      cs.setFailure(cs.getFailure() + 1);

    } catch (Exception ex) {

      oLog.warnForced(ex, "Failed to index instance for external class: " + item.instanceType.className);
      cs.setFailure(cs.getFailure() + 1);

    }
    return jsonMap;
  }

  @Deprecated
  private void closePackager(WorkItem item, ResultIteratorResultPackager packager) {
    try {
      // Close failures are logged instead of thrown, so the finally block in the worker loop
      // cannot replace the real exception or stop the loop.
      packager.close();
    } catch (DatabaseException dex) {
      oLog.warnForced("Error on closing packager for class: " + item.instanceType.className, dex);
    }
  }

  @Deprecated
  private WorkItem pollItem() throws InterruptedException, CancelledException {
    WorkItem item = null;
    // The loop never returns null: it waits in 100 ms steps until an item arrives or a cancel
    // causes a throw.
    do {
      // will wait
      item = workQueue.poll(100, TimeUnit.MILLISECONDS);
      if (cancelled) {
        throwCancelledException();
      }
    } while (item == null);
    return item;
  }

  @Deprecated
  private void processInternalClassLegacy(InstanceType instanceType, IndexMode mode, boolean isMT, PRThread thread,
                                          ParameterPage params)
      throws InterruptedException, CancelledException {
    // A null packager means there are no candidates to read, and the class is skipped.
    ResultIteratorResultPackager packager = dbHelper.getCandidatesForInternal(instanceType, isMT, thread);
    if (packager == null) {
      return;
    }
    IndexDetailsHelper indexHelper = (IndexDetailsHelper) params.getParameterValue("indexdetails_helper");
    try {
      // Whether the class is a rule class is passed to the batch iterator, which turns candidate
      // keys into batches of the configured size.
      EngineClassDefinition.I classDef = dbHelper.getClass(instanceType.className);
      boolean isRule = classDef.isRule();
      //Process work items only for batch size
      WorkItemBatchIterator workItemBatchIterator = new WorkItemBatchIterator(packager, ftssettings.getBatchRequestBatchSize(), isRule,
          isMT, indexHelper, mode, instanceType, thread, WorkItem.Type.INTERNAL, params.getString("pzTrackId"), false);
      // Absent Optionals from the iterator are skipped. Each present item is offered to workQueue,
      // waiting while the workers catch up.
      while (workItemBatchIterator.hasNext()) {
        com.google.common.base.Optional<WorkItem> current = workItemBatchIterator.next();
        if (current.isPresent()) {
          offerInternalWorkItem(current.get());
        }
      }
    } catch (DatabaseException de) {
      // A database error stops only this class. The driver goes on with the next class, and the
      // packager is still closed in finally.
      oLog.warnForced(de, "[Track: '%s'] Error on reading the next instance for class '%s'. Skipping instances of this class.", params.getString("pzTrackId"), instanceType.className);
    } finally {
      try {
        packager.close();
      } catch (DatabaseException dex) {
        oLog.warnForced(dex, "[Track: '%s'] Error on closing packager for class: '%s'", params.getString("pzTrackId"), instanceType.className);
      }
    }
  }

  @Deprecated
  private void offerInternalWorkItem(WorkItem workItem) throws InterruptedException, CancelledException {
    boolean success = false;

    // Back-pressure for the legacy driver: while workQueue is full it retries in 100 ms steps and
    // checks the cancelled flag after each try.
    do {
      success = workQueue.offer(workItem, 100, TimeUnit.MILLISECONDS);
      if (cancelled) {
        throwCancelledException();
      }
    } while (!success);
  }


  /**
   * Consumer of class-level messages from enqueueClassForKeyProcessing. It turns INTERNAL and
   * EXTERNAL classes into per-batch index messages, passes dummy and poison messages on to the
   * index queue, and carries out cancels.
   */
  public void processClassForReindexing(ClipboardPage aPage, IndexDetailsHelper indexHelper, QueueProvider
      queueProvider, IndexMessageHelper indexMessageHelper) {
    if (oLogCallStack.isDebugEnabled()) {
      oLogCallStack.debug("CallStack: BatchIndexer.processClassForReindexing(page = '%s', indexHelper = '%s', " +
              "queueProvider, indexMessageHelper) called", aPage.getName(), indexHelper.getIndexName());
    }
    PRThread thread = getPRThread();
    // The type comes from pyItemType when it is set; otherwise it is derived from whether the
    // class is mapped to an external table.
    WorkItem.Type type = readIndexType(aPage);
    IndexMode mode = IndexUtils.getIndexModePropFromPage(aPage);

    switch (type) {
        case INTERNAL:
            String className = aPage.getString("pyInstanceClassName");
            InstanceType instanceType = new InstanceType(className);
            processInternalClassForReindexing(aPage, indexHelper, instanceType, thread);
            break;
        case EXTERNAL:
            processExternalClassForReindexing(aPage, indexHelper);
            break;
        case DUMMY:
            // The dummy message is passed on with a tracking id derived from the class message's
            // id, so the two can be linked in logs. A queue failure is logged and rethrown so the
            // class message fails.
            ClipboardPage queuePage = indexMessageHelper.prepareEnqueueItemDummyDocument(thread,
                    WorkItem.Type.DUMMY.toString(), indexHelper.isDedicatedIndex(), type, indexHelper,
                    aPage.getString(".indexType"),
                    mode, aPage.getString(".pyEstimatedCount"));
            try {
                queuePage.putString("pzTrackId", TrackingIdUtils.trackingIdForDummyDocument(aPage.getString("pzTrackId")));
                if (oLog.isDebugEnabled()) {
                  oLog.debug("[Track: '%s'] Dummy document enqueued for index '%s' to batch indexing queue", queuePage.getString("pzTrackId"), indexHelper.getIndexName());
                }
                queueProvider.getBatchIndexerQueue().enqueueItemToIndex(thread, queuePage);
            } catch (PRQueueException e) {
                oLog.error(e,
                        "[Track: '%s'] Caught exception while adding dummy document '%s' to dedicated queue processor '%s'",
                        aPage.getString("pzTrackId"), indexHelper.getIndexName(), INDEX_QUEUE_NAME);
                throw e;
            }
            break;
        case POISON:
            // The poison pill is built from the incoming class page, which carries the status page
            // key, filtered class list and mode that processPoisonPill later reads.
            ClipboardPage queuePageItem = indexMessageHelper.preparePoisonPillEnqueueItemToIndex(thread,
                    indexHelper.isDedicatedIndex(),
                    indexHelper, aPage.getString(".indexType"), mode,
                    aPage);
            queuePageItem.putString("pzTrackId", TrackingIdUtils.trackingIdForPoisonDocument(aPage.getString("pzTrackId")));
            try {
                if (oLog.isDebugEnabled()) {
                  oLog.debug("[Track: '%s'] Poison pill enqueued for index '%s' to batch indexing queue", queuePageItem.getString("pzTrackId"), indexHelper.getIndexName());
                }
                queueProvider.getBatchIndexerQueue().enqueueItemToIndex(thread, queuePageItem);
            } catch (PRQueueException e) {
                oLog.error(e,
                        "[Track: '%s'] Caught exception while adding poison pill document '%s'  to dedicated queue processor '%s'",
                        aPage.getString("pzTrackId"), indexHelper.getIndexName(), INDEX_QUEUE_NAME);
                throw e;
            }
            break;
          // A cancel counts as successful whenever no management exception occurs, even if
          // clearMessages reports an unsuccessful clear. A queue that is not a queue-processor
          // queue leaves it false.
          case CANCEL:
            boolean isCancelOpSuccessful = false;
            try {
              // Check if the batch indexer queue is a queue processor queue.
              if (QueueProvider.getInstance().getBatchIndexerQueue().isQueueProcessorQueue()) {
                PegaAPI pega = (PegaAPI) getPRThread().getPublicAPI();
                // An empty queue needs no clearing. Only a non-empty queue is cleared, and the
                // result is logged.
                if(indexHelperAPI.getQueueSize(pega, INDEX_QUEUE_NAME) == 0) {
                  if (oLog.isInfoEnabled()) {
                    oLog.info("[Track: '%s'] '%s' queue is empty. marking cancel operation to Resolved-Cancelled for index '%s'", aPage.getString("pzTrackId"), INDEX_QUEUE_NAME, indexHelper.getIndexName());
                  }
                } else {
                  boolean isBatchQpEmpty = indexHelperAPI.clearMessages(pega, INDEX_QUEUE_NAME);
                  if (oLog.isInfoEnabled()) {
                    oLog.info("[Track: '%s'] Clear operation for index '%s' is %s", aPage.getString("pzTrackId"), indexHelper.getIndexName(), isBatchQpEmpty ? "successful" : "unsuccessful");
                  }
                }
                isCancelOpSuccessful = true;
              }
            } catch (QueueProcessorManagementOperationsException e) {
              oLog.error(e, "[Track: '%s'] Unable to cancel batch index operation for index: '%s'", aPage.getString("pzTrackId"), indexHelper.getIndexName());
              throw new PRRuntimeException(e);
            } finally {
                // Runs whether the cancel succeeded or threw. It resolves the log entry as
                // cancelled or error, restores the "5s" refresh interval and sends the cancel
                // notification with the outcome.
                resolveIndexEntry(indexHelper, isCancelOpSuccessful);
                updateRefreshInterval("5s", indexHelper);
                dbHelper.sendMailNotificationCancel(indexHelper, thread, ftssettings, QueueProvider.getInstance(),
                        isCancelOpSuccessful);
            }
            break;
        default:
            oLog.error("[Track: '%s'] Unable to process queue item '%s' for index '%s'", aPage.getString("pzTrackId"), indexHelper.getIndexName());
            break;
    }
  }

  /**
   * Resolve the IndexLog entry with a cancelled/error state based on being able to clear the queue successfully
   * @param indexHelper {@link IndexDetailsHelper}
   */
  private void resolveIndexEntry(IndexDetailsHelper indexHelper, boolean isCancelOpSuccessful) {
    // A successful cancel resolves the entry as cancelled; otherwise it is resolved as an error.
    if (isCancelOpSuccessful) {
      getLogClusterTableDAOInstance().resolveIndexEntryAsCancelledForType(
          getPRThread(), indexHelper.getIndexName(), dbHelper.getDataProvider(), false);
    } else {
      getLogClusterTableDAOInstance().resolveIndexEntryAsErrorForType(
          getPRThread(), indexHelper.getIndexName(), dbHelper.getDataProvider(), false);
    }
  }

  private WorkItem.Type readIndexType(ClipboardPage aPage) throws PRRuntimeException {
    String itemType = aPage.getString("pyItemType");
    String trackingId = aPage.getString("pzTrackId");

    // An explicit item type takes priority. A class whose table does not exist cannot be
    // classified and fails the message with a PRRuntimeException that includes the tracking id.
    if (!StringUtils.isBlank(itemType)) {
      return WorkItem.getTypeFromString(itemType);
    }

    String className = aPage.getString("pyInstanceClassName");
    InstanceType instanceType = new InstanceType(className);
    boolean checkIsInternalClass;

    try {
      checkIsInternalClass = checkIsInternalClass(getPRThread(), instanceType, trackingId);
    } catch (NonexistentTableException e) {
      throw new PRRuntimeException("Unable to determine the class type (tracking ID: '" + trackingId + "')", e);
    }
    return checkIsInternalClass ? WorkItem.Type.INTERNAL : WorkItem.Type.EXTERNAL;
  }


  private void processInternalClassForReindexing(ClipboardPage aPage, IndexDetailsHelper indexHelper,
                                                 InstanceType instanceType, PRThread thread) {
    if (oLog.isDebugEnabled()) {
      oLog.debug("[Track: '%s'] Received an index entry message. " +
                      "Processing internal class keys for reindexing. Index: '%s'",
              aPage.getString("pzTrackId"),
              indexHelper.getIndexName());
    }

    // The multi-tenant flag is always false on this path, because queue-processor mode is used
    // only when useLegacyBatchIndexing is false, and that requires a non-multi-tenant environment.
    IndexType indexType = IndexType.enumOf(aPage.getString(".indexType"));
    IndexMode mode = IndexUtils.getIndexModePropFromPage(aPage);
    ResultIteratorResultPackager packager = dbHelper.getCandidatesForInternal(instanceType, false, thread);
    if (packager == null) {
      return;
    }
    try {
      EngineClassDefinition.I classDef = dbHelper.getClass(instanceType.className);
      boolean isRule = classDef.isRule();

      if (oLog.isDebugEnabled()) {
        oLog.debug("[Track: '%s'] Starting bulk generation for class '%s'", aPage.getString("pzTrackId"), instanceType.className);
      }

      // The iterator comes from an overridable factory and is created with the queue-processor
      // flag true. Each present batch item carries a prebuilt queue page for enqueueItemToIndex.
      WorkItemBatchIterator workItemBatchIterator =
          getWorkItemBatchIterator(packager, ftssettings.getBatchRequestBatchSize(), isRule,
          false, indexHelper, mode, instanceType, thread, WorkItem.Type.INTERNAL, aPage.getString("pzTrackId"), true);

      while (workItemBatchIterator.hasNext()) {
        com.google.common.base.Optional<WorkItem> current = workItemBatchIterator.next();
        if (current.isPresent()) {
          enqueueItemToIndex(current.get(), indexType, thread, indexHelper);
        }
      }

      if (oLog.isDebugEnabled()) {
          oLog.debug("[Track: '%s'] Finished bulk generation for class '%s'",
                  aPage.getString("pzTrackId"),
                  instanceType.className);
      }
    } catch (DatabaseException de) {
        oLog.error(de, "[Track: '%s'] Error on reading the next instance for class '%s'. " +
                "Skipping instances of this class.", aPage.getString("pzTrackId"),
                instanceType.className);
      // Unlike the legacy path, a database error here is rethrown as PRRuntimeException so the
      // class message fails instead of being marked done.
      throw new PRRuntimeException("Enqueuing batch index requests for internal class '" + instanceType.className +
              "' failed; tracking ID: '" + aPage.getString("pzTrackId") + "'", de);
    } finally {
      try {
        packager.close();
      } catch (DatabaseException dex) {
          oLog.warnForced(dex, "[Track: '%s'] Error on closing packager for class: '%s'",
                  aPage.getString("pzTrackId"),
                  instanceType.className);
      }
    }
  }

  private void processExternalClassForReindexing(ClipboardPage aPage, IndexDetailsHelper indexHelper) {
    // External classes are handed to ExternalTableIndexProducer, which reads the class page and
    // produces messages for the index queue processor in batches of the configured size.
    new ExternalTableIndexProducer(getPRThread(), dbHelper,
        getQueueProcessor(INDEX_QUEUE_NAME), ftssettings.getBatchRequestBatchSize()).processExternalClassForReindexing(aPage, indexHelper);
  }

  @Deprecated
  private void processExternalClassLegacy(InstanceType instanceType, boolean isMT, PRThread thread, IndexType indexType,
                                    IndexDetailsHelper detailsHelper, String trackingId)
            throws InterruptedException, CancelledException {
        // Loop until we succeed, in the event that the queue was full.
        boolean success = false;

        // Legacy external classes become one class-level item. The worker then iterates the rows,
        // so the driver does not read external rows itself.
        do {
          // will wait
            success = workQueue.offer(new WorkItem(instanceType.tenantId, instanceType.className, instanceType,
                    WorkItem.Type.EXTERNAL, trackingId), 100, TimeUnit.MILLISECONDS);
            if (cancelled) {
                throwCancelledException();
            }
        } while (!success);
    }

  /**
   * Dummy document sent through the work queue to signal the driver activity state
   * after adding all filtered class instances.
   */
  private void indexDummyDocument(IndexDetailsHelper indexHelper) {
    // mark the index as current.
    String indexName = indexHelper.getIndexName();
    // Reached only by the legacy worker when it takes a DUMMY item, which the driver queues after
    // all classes of a full reindex.
    pegaIndexAdmin.markAsCurrent(indexName);

  }

  @Deprecated
  private void indexDummyDocumentLegacy(String trackingId) throws InterruptedException, CancelledException {
    // Loop until we succeed, in the event that the queue was full.
    boolean success = false;

    // Same offer-and-check loop as the other legacy producers, so a full queue cannot block a
    // cancel.
    do {
      // will wait
      success = workQueue.offer(new WorkItem(WorkItem.Type.DUMMY, trackingId), 100, TimeUnit.MILLISECONDS);
      if (cancelled) {
        throwCancelledException();
      }
    } while (!success);
  }

  private void updateRefreshInterval(String interval, IndexDetailsHelper indexHelper) {
    oLog.debug("Updating refresh_interval to [%s] during bulk indexing", interval);

    // Errors are logged and not rethrown, so a failed refresh setting never aborts a rebuild, a
    // cancel or a reset.
    try {
      indexAdmin.updateRefreshInterval(interval, indexHelper.getIndexName());
    } catch (Exception e) {
      oLog.error(e, "Unable to set the refresh_interval to '%s' for index: '%s'", interval, indexHelper.getIndexName());
    }
  }

  // Cancel the batch request.
  public void cancel(IndexDetailsHelper indexHelper) {
    // Local cancel only; no request is sent to a remote node.
    cancel(false, indexHelper);
  }
  // Cancel the batch request.
  public void cancel(boolean triggerRemoteCancelJob, IndexDetailsHelper indexHelper) {

    if (oLogCallStack.isDebugEnabled()) {
      oLogCallStack.debug("CallStack: BatchIndexer.cancel(triggerRemoteCancelJob = %b, indexHelper = %s) called", triggerRemoteCancelJob, indexHelper.getIndexName());
    }
    // A cancel gets its own tracking id, unrelated to the id of the run it cancels.
    final String trackingId = trackingIdGenerator.nextTrackingId();
    if (useLegacyBatchIndexing()) {
      cancelLegacyBatchJob(triggerRemoteCancelJob, indexHelper);
    } else {
      // In JUnit mode the cancel is carried out directly on this thread instead of being queued as
      // a message.
      if (EmbeddedEnvironmentUtils.isJUnitModeEnabled()) {
        callCancelSynchronously(indexHelper);
      } else {
        // The status is set to CANCELLED before the cancel message is queued. This makes
        // performWorkerTask drop remaining messages, while enqueueClassForKeyProcessing still lets
        // CANCEL messages through.
        batchStatus.setStatus(RequestStatus.State.CANCELLED, "User cancelled batch request");
        getLogClusterTableDAOInstance()
            .resolveIndexEntryAsCancelledInProgressForType(getPRThread(), indexHelper.getIndexName(),
                dbHelper.getDataProvider(), false);
        enqueueClassForKeyProcessing(new WorkItem(WorkItem.Type.CANCEL, trackingId), getPRThread(),
            indexHelper.getIndexerType(), IndexMode.ALL, indexHelper);
      }
    }
  }

  private void callCancelSynchronously(IndexDetailsHelper indexHelper) {
    boolean restartQueueProcessor = false;
    try {
      // Check if the batch indexer queue is a queue processor queue.
      if (QueueProvider.getInstance().getBatchIndexerQueue().isQueueProcessorQueue()) {
        PegaAPI pega = (PegaAPI) getPRThread().getPublicAPI();
        restartQueueProcessor = indexHelperAPI.clearMessages(pega, INDEX_QUEUE_NAME);
      }
    } catch (QueueProcessorManagementOperationsException e) {
      restartQueueProcessor = false;
      oLog.error(String.format("Unable to cancel batch index operation for index:[%s]", indexHelper.getIndexName()), new Object[]{e.getMessage()});
      throw new PRRuntimeException(e);
    } finally {
      if (restartQueueProcessor) {
        // After a successful clear, the log entry is first marked cancel-in-progress and then
        // cancelled, refresh is restored and the permit is released for a later batch.
        batchStatus.setStatus(RequestStatus.State.CANCELLED, "User cancelled batch request");

        getLogClusterTableDAOInstance()
            .resolveIndexEntryAsCancelledInProgressForType(getPRThread(), indexHelper.getIndexName(),
                dbHelper.getDataProvider(), false);

        getLogClusterTableDAOInstance()
            .resolveIndexEntryAsCancelledForType(getPRThread(), indexHelper.getIndexName(), dbHelper.getDataProvider(), false);
        updateRefreshInterval("5s", indexHelper);
        releaseBatchAvailable();
      }
    }
  }

  @Deprecated
  @VisibleForTesting
  void cancelLegacyBatchJob(boolean triggerRemoteCancelJob, IndexDetailsHelper indexHelper) {
    // tryAcquire is used as a probe. Failing to get the permit means a batch is running, so the
    // cancelled flag is set. Getting it means nothing is running, so the permit is given back at
    // once.
    boolean b=tryAcquireBatch();
    try {
      if (!b) {
        // there is a batch request in progress. Signal thread to cancel it.
        synchronized (this) {
          cancelled = true;
        }
      }
    } finally {
      PRThread thread = getPRThread();
      if (b) {
        // there is no batch request in progress. Release the semaphore.
        releaseBatchAvailable();
        // Only when no local batch is running can the cancel be passed to the cluster helper,
        // which checks remote nodes.
        if (triggerRemoteCancelJob) {
          clusterHelper.checkRemoteNodeAndCancel(thread, indexHelper,false);
        }
      }
    }
  }

    private List<Map<String, String>> getListForSingleEntry(Map<String, String> stringMap) {
        // Wraps the map in a one-element list. The list is backed by the same map object, which
        // deleteInstance clears only after the delete call has returned.
        return Arrays.asList(stringMap);
    }


    private void enqueueItemToIndex(WorkItem item, IndexType indexType, PRThread thread, IndexDetailsHelper detailsHelper) {
        // The queue page was prebuilt by the batch iterator. The index type is set on it before it
        // is sent, so performWorkerTask's message carries it.
        ClipboardPage queuePage = item.queuePage;
        queuePage.putString(".indexType", indexType.asString());


        // DUMMY items are never sent to the index queue by this method; dummy messages reach that
        // queue through processClassForReindexing.
        if (WorkItem.Type.valueOf(item.getType()) != WorkItem.Type.DUMMY && queuePage != null) {
            if (oLog.isDebugEnabled()) {
                oLog.debug(
                        "[Track: '%s'] Enqueuing ClipboardPage %s as message to %s QueueProcessor: " +
                                "pxWorkClass = %s, pxIsDelete = %s, pyItemStatus = %s, pyItemType = %s, " +
                                "Index Type = %s, pzTenantId = %s, pyInstanceClass = %s, pyInstanceTenantId = %s",
                        "indexQueuePage",
                        INDEX_QUEUE_NAME,
                        "System-Queue-FTSBatchIndexer",
                        "false",
                        "Scheduled",
                        item.trackingId,
                        item.getType(),
                        indexType.asString(),
                        item.tenantId,
                        item.instanceType.className,
                        item.instanceType.tenantId);
            } else if (oLog.isTraceEnabled()) {
                oLog.trace("[Track: '%s'] Enqueuing ClipboardPage %s as message to %s QueueProcessor: " +
                                "pxWorkClass = %s, pxIsDelete = %s, pyItemStatus = %s, pyItemType = %s, " +
                                "Index Type = %s, pzTenantId = %s, pyInstanceClass = %s, " +
                                "pyInstanceTenantId = %s, keys = %s",
                        "indexQueuePage",
                        INDEX_QUEUE_NAME,
                        "System-Queue-FTSBatchIndexer",
                        "false",
                        "Scheduled",
                        item.trackingId,
                        item.getType(),
                        indexType.asString(),
                        item.tenantId,
                        item.instanceType.className,
                        item.instanceType.tenantId,
                        item.queuePage);
            }
            // A failure to enqueue is only logged. That batch's documents are lost for this run,
            // but the class loop keeps going.
            try {
                QueueProvider.getInstance().getBatchIndexerQueue().enqueueItemToIndex(thread, queuePage);
            } catch (PRQueueException e) {
                oLog.error(e,
                        "[Track: '%s'] Caught exception while adding batch indexing entry on index '%s' to the Key Indexing dedicated queue processor '%s'",
                        item.trackingId, detailsHelper.getIndexName(), INDEX_QUEUE_NAME);
            }
        }
    }

    private void enqueueClassForKeyProcessing(WorkItem item, PRThread thread, IndexType indexType,
                                              IndexMode mode, IndexDetailsHelper detailsHelper) {
      ClipboardPage queuePage = null;

    // Once the batch is failed or cancelled, new class, dummy and poison class messages from this
    // method are dropped; only CANCEL messages still go through.
    if (batchStatus.isFailedOrCancelled() && item.type != WorkItem.Type.CANCEL) {
        oLog.infoForced("[Track: '%s'] Batch Job (Worker) for IndexType '%s' is cancelled, thread: '%s'", item.trackingId, indexType, Thread.currentThread().getName());
        return;
    }

    if (item.type == WorkItem.Type.DUMMY) {
        // Dummy and cancel messages carry the estimated count from batchStatus; ordinary class
        // messages carry the class and tenant of the item.
        queuePage = new IndexMessageHelper(item.trackingId).prepareEnqueueClassDummyDocument(thread, item, indexType,
                mode, detailsHelper, batchStatus.getEstimatedCount());
        if (oLog.isDebugEnabled()) {
            oLog.debug("[Track: '%s'] Enqueuing Dummy Document for '%s' as message to '%s' QueueProcessor.",
                    item.trackingId, indexType.asString(), "System-Queue-FTSClassToBatchIndexer");
        }
    } else if (item.type == WorkItem.Type.CANCEL) {
      queuePage = new IndexMessageHelper(item.trackingId).prepareEnqueueClassCancel(thread,
          item, indexType, mode, detailsHelper, batchStatus.getEstimatedCount());
      if (oLog.isDebugEnabled()) {
        oLog.debug("[Track: '%s'] Enqueuing Cancel Document for '%s' as message to '%s' QueueProcessor.",
            item.trackingId, indexType.toString(), indexType.asString(), "System-Queue-FTSClassToBatchIndexer");
      }
    }
    else {
        queuePage = new IndexMessageHelper(item.trackingId).prepareEnqueueClass(thread, item, indexType, mode, detailsHelper);
        if (oLog.isDebugEnabled()) {
          oLog.debug("[Track: '%s'] Enqueuing ClipboardPage %s as message to %s QueueProcessor: " +
                  "pxWorkClass = %s, pxIsDelete = %s, pyItemStatus = %s, pyInstanceClassName = %s, " +
                  "pyInstanceTenantId = %s, Index Type Property = %s.",
                item.trackingId,
                "classQueuePage",
                CLASS_QUEUE_NAME,
                "System-Queue-FTSClassToBatchIndexer",
                "false",
                "scheduled",
                item.instanceType.className,
                item.instanceType.tenantId,
                indexType.asString());
        }
    }

    // Enqueue failures are logged and not rethrown, so a failed class message does not stop the
    // driver's loop over the remaining classes.
    try {
        QueueProvider.getInstance().getBatchIndexerQueue().enqueueClassForKeyProcessing(thread, queuePage);
    } catch (PRQueueException e) {
        oLog.error(e, "[Track: '%s'] Caught exception while adding batch indexing class entry for index '%s' to the Key Indexing dedicated queue processor pyBatchIndexClassesProcessor", item.trackingId, detailsHelper.getIndexName());
    }
  }

  @VisibleForTesting
  void enqueuePoisonPillClassForKeyProcessing(PRThread thread, IndexType indexType, IndexDetailsHelper detailsHelper,
                                              IndexMode mode, List<String> classes, ClipboardPage statusPage, QueueProvider queueProvider, IndexMessageHelper indexMessageHelper) {

      // The poison class page carries the mode, class list, status page and estimated count, which
      // are passed on to the poison pill that resolves the log entry.
      ClipboardPage queuePage = indexMessageHelper.prepareEnqueuePageForPoisonPillDocumentToClassQueue(thread, indexType, detailsHelper, mode, classes, statusPage, batchStatus.getEstimatedCount());
      oLog.debug("Enqueuing Poison Pill Class message for %s as message to %s QueueProcessor.", indexType.asString(), "System-Queue-FTSClassToBatchIndexer");

      try {
          // The queue provider is passed in rather than looked up, so it can be replaced in tests.
          queueProvider.getBatchIndexerQueue().enqueueClassForKeyProcessing(thread, queuePage);
      } catch (PRQueueException e) {
          oLog.error("Caught exception while adding batch indexing class entry for index " +
                          detailsHelper.getIndexName() +" to the Key Indexing dedicated queue processor " + CLASS_QUEUE_NAME,
                  e);
      }
  }



  /**
   * inner class for holding instance keys and class name.
   */
  static final class WorkItem {

    /**
     * Tenant of the instance key. It is null for class-level items and for poison, dummy and
     * cancel entries.
     */
    public final String tenantId;

    /**
     * Instance key for legacy per-key items, used to read the instance and build its document id.
     * It is null for class-level and queue-page items.
     */
    public String key;

    /**
     * Prebuilt message for queue-processor items produced by the batch iterator; it is sent
     * unchanged apart from the index type.
     */
    public ClipboardPage queuePage;

    /**
     * Null for poison, dummy and cancel entries, so code that reads className must first check the
     * item type.
     */
    public final InstanceType instanceType;

    public final Type type;

    public final String trackingId;

    /**
     * INTERNAL and EXTERNAL carry class or key work. POISON ends a run, DUMMY marks a full reindex
     * as handed off, and CANCEL carries a user cancel.
     */
    enum Type {INTERNAL, EXTERNAL, POISON, DUMMY, CANCEL};

    public WorkItem(Type type, String trackingId) {
      // The cast to String picks the key-based constructor, since a bare null would match both the
      // String and the ClipboardPage overloads.
      this(null, (String) null, null, type, trackingId);
      // The check runs after construction. Passing INTERNAL or EXTERNAL throws
      // IllegalArgumentException, because those types need a class and tenant.
      if (type != Type.POISON && type != Type.DUMMY && type != Type.CANCEL) {
        throw new IllegalArgumentException("Convenience constructor for poison, dummy and cancel entries only!");
      }
    }

        public WorkItem(String tenantId,
                        String key,
                        InstanceType instanceType,
                        Type type,
                        String trackingId) {
            this.tenantId = tenantId;
            this.key = key;
            this.instanceType = instanceType;
            this.type = type;
            this.trackingId = trackingId;
        }


        public WorkItem(String tenantId, ClipboardPage queuePage, InstanceType instanceType, Type type,
                        String trackingId) {
            this.tenantId = tenantId;
            this.queuePage = queuePage;
            this.instanceType = instanceType;
            this.type = type;
            this.trackingId = trackingId;
        }

      /**
       * Returns the enum constant's exact name, so the result converts back through
       * getTypeFromString and Type.valueOf.
       */
      public String getType() {
            switch (type) {
            case INTERNAL:
                return "INTERNAL";
            case EXTERNAL:
                return "EXTERNAL";
            case DUMMY:
                return "DUMMY";
            case POISON:
                return "POISON";
            case CANCEL:
              return "CANCEL";
            default:
                return "BAD-TYPE";
            }
        }

        public static Type getTypeFromString(String typeString) {
          // The match is exact and case-sensitive. An unknown string throws
          // IllegalArgumentException, and a null string throws NullPointerException from the
          // switch.
          switch(typeString) {
              case "POISON":
                  return Type.POISON;
              case "DUMMY":
                  return Type.DUMMY;
              case "INTERNAL":
                  return Type.INTERNAL;
              case "EXTERNAL":
                  return Type.EXTERNAL;
            case "CANCEL":
              return Type.CANCEL;
              default:
                  throw new IllegalArgumentException("Type \"" + typeString + "\" does not exist");
          }
        }
    }

  public RequestStatus getRequestStatus() {
    // Builds a new RequestStatus from separate reads of batchStatus, so values that workers change
    // in between may come from slightly different moments.
    return (new RequestStatus(batchStatus.getState(), batchStatus.getSuccessCount(), batchStatus.getFailureCount(),
                              batchStatus.getEstimatedCount(), batchStatus.getMessages()));
  }

  /**
   * waits until current batch request is complete.
   * @throws InterruptedException
   */
  public void waitTillCompletion() throws InterruptedException {
    // Waits until no batch holds the permit, then gives it back at once. The caller waits for the
    // running batch without blocking the next one.
    batchAvailable.acquire();
    releaseBatchAvailable();
  }

  /**
   * waits until current batch request is complete.
   * @param allowWaitTimeOut
   * @throws InterruptedException
   */
  public void waitTillCompletion(boolean allowWaitTimeOut) throws InterruptedException {

    if (allowWaitTimeOut) {
      // Waits at most 15 minutes. On timeout it returns without any signal, so the caller cannot
      // tell a finished batch from one still running.
      if (batchAvailable.tryAcquire(15, TimeUnit.MINUTES)) {
        releaseBatchAvailable();
      }
    } else {
      waitTillCompletion();
    }
  }

  /**
   * Only for unit testing
   */
  public void setModulesForJUnit(IndexExecutorClusterHelper clusterHelperTemp,
                                 PegaSearcher pegaSearcherTemp) {
    // Null arguments leave the current collaborators in place, so a test can replace just one of
    // them.
    if (clusterHelperTemp != null) {
    this.clusterHelper = clusterHelperTemp;  
    }
    if (pegaSearcherTemp != null) {
    this.pegaSearcher = pegaSearcherTemp;  
    }
  }

  private boolean isUsableSpaceValidationRequired(PRThread thread, FTSSettings ftssettings, DataAdminProductDAO dao) {
    // If the operation is triggered on internal node then usable space should be validated.
    if(!ftssettings.isDistributedSearchMode() && ftssettings.isUsableSpaceValidationEnabled() && SearchInitlizationUtils.isUpgradeFrom716AndBelow(thread, dao)) {
      return true;
    }
    return false;
  }

  // helper methods for unit testing
  DataAdminProductDAO getDataAdminProductDAO() {
    return DataAdminProductDAO.get();
  }

  PRThread getPRThread() {
    // Returns the thread bound to the current context, so calls from different activities get
    // their own threads.
    return ThreadContainer.get();
  }

  LogClusterTableDAO getLogClusterTableDAOInstance() {
    return LogClusterTableDAO.get();
  }

  String getTenantId(ClipboardPage page) {
    return IndexUtils.getTenantId(page);
  }

  void updateLastAccess(PRRequestor requestor) {
    IndexUtils.updateLastAccess(requestor);
  }
  FTSNodesDAO getFTSNodesDAOInstance() {
    return FTSNodesDAO.get();
  }

  DeclarativeContext getDeclarativeContext(PRThread thread) {
    // Requires the thread to be an IPRThread; any other PRThread implementation causes a
    // ClassCastException.
    return ((IPRThread)thread).getDeclarativeContext();
  }

  void disableClipboardDeclarativeProcessing(PRThread thread) {
    ((IPRThread)thread).disableClipboardDeclarativeProcessing();
  }


  Set<String> getAllDescendantsForParentClass(PRThread thread, String baseClassName, boolean includeParentClass) {
    // Delegates to IndexAdminUtils; the flag decides whether the parent class itself is in the
    // returned set.
    return IndexAdminUtils.getAllDescendantsForParentClass(thread, baseClassName, includeParentClass);
  }

  Set<String> filterClassesWithDedicatedIndexes(PRThread thread, String className, String indexName,
                                          String tenantId, Set<String> allInputClassSet, FTSDataModelCacheImpl dataCache,
                                          FTSSettings ftsSettings) {
    // Delegates to IndexAdminUtils and returns those input classes that have their own dedicated
    // index, which processClassInstSkipAndEstimate then skips.
    return IndexAdminUtils.filterClassesWithDedicatedIndexes(thread, className, indexName, tenantId,
            allInputClassSet, dataCache, ftsSettings);
  }

  @VisibleForTesting @Deprecated
  boolean useLegacyBatchIndexing() {
    // Legacy mode applies whenever the environment is multi-tenant or settings force it. It is
    // checked again at every decision point, so a settings change during a run can send different
    // steps down different paths.
    return dbHelper.isMultiTenantEnvironment() || ftssettings.doesSettingForceLegacyBatchIndexing();
  }

  @VisibleForTesting
  DedicatedQueueProcessor getQueueProcessor(String qpName) {
    // Looks up the dedicated queue processor by name on the current thread.
    return getPRThread().getDedicatedQueueProcessor(qpName);
  }

  @VisibleForTesting
  WorkItemBatchIterator getWorkItemBatchIterator(ResultIteratorResultPackager packager, int batchSize, boolean isRule, boolean isMT,
                                                 IndexDetailsHelper indexHelper, IndexMode mode, InstanceType instanceType,
                                                 PRThread thread, WorkItem.Type type, String trackingid, boolean isQP) {
    // Overridable factory that lets tests supply a scripted iterator instead of one that reads
    // from a real packager.
    return new WorkItemBatchIterator(packager, batchSize, isRule,
        isMT, indexHelper, mode, instanceType, thread, type, trackingid, isQP);
  }

  private void logTimerOutput(Consumer<LogHelper> entry) {
    // The caller's lambda receives perfLog when its debug level is on. Otherwise it receives oLog,
    // where the message is also written at debug level.
    if (perfLog.isDebugEnabled()) {
      entry.accept(perfLog);
    } else {
      entry.accept(oLog);
    }
  }

}
