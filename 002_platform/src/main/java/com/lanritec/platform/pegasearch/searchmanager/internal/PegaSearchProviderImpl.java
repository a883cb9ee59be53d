/*
 * Starts, restarts and stops this node's part of a distributed full-text search cluster, and
 * changes which nodes hold search indices. initializeFTS and reinitializeFTS run under a node lock
 * from IndexManagementLockUtils and a named database lock. They record each phase as a NodeState
 * in the node table, start the engine through SearchManager, create missing indices and, when the
 * master is reachable, adjust replica counts; a first start may also queue a background bulk
 * re-index. shutdownFTS reverses this: it stops every indexer, lowers the master-eligible count on
 * index nodes and shuts the engine down. configureNode, configureNodes and removeIndexNode match
 * node IDs ignoring case. They then reinitialize locally, edit the node table for an offline node,
 * or queue an RRFTS pulse for the owning node.
 */
package com.lanritec.platform.pegasearch.searchmanager.internal;

import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.data.external.PRExecProviderForModules;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.search.nextgen.CapabilityChecker;
import com.lanritec.pegarules.priv.search.nextgen.ESClusterInfo;
import com.lanritec.pegarules.priv.search.nextgen.FTSClusterRequestFailedException;
import com.lanritec.pegarules.priv.search.nextgen.FTSException;
import com.lanritec.pegarules.priv.search.nextgen.FTSNode;
import com.lanritec.pegarules.priv.search.nextgen.IndexDetails;
import com.lanritec.pegarules.priv.search.nextgen.IndexHelperAPI;
import com.lanritec.pegarules.priv.search.nextgen.IndexStatus;
import com.lanritec.pegarules.priv.search.nextgen.IndexType;
import com.lanritec.pegarules.priv.search.nextgen.IndexesInfo;
import com.lanritec.pegarules.priv.search.nextgen.NodeSettings;
import com.lanritec.pegarules.priv.search.nextgen.NodeState;
import com.lanritec.pegarules.priv.search.nextgen.Options;
import com.lanritec.pegarules.priv.search.nextgen.SearchCapability;
import com.lanritec.pegarules.priv.search.nextgen.SearchIndexStatus;
import com.lanritec.pegarules.priv.search.nextgen.SystemNode;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.database.Database;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.util.HashStringMap;
import com.lanritec.pegarules.pub.util.StringMap;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.pegarules.session.external.PRSessionProviderForModules;
import com.lanritec.platform.pegasearch.clustermanager.internal.SearchClusterAdminInternal;
import com.lanritec.platform.pegasearch.indexadmin.PegaIndexAdmin;
import com.lanritec.platform.pegasearch.indexadmin.internal.PegaIndexAdminInternal;
import com.lanritec.platform.pegasearch.indexer.PegaIndexManager;
import com.lanritec.platform.pegasearch.indexer.internal.FTSDataModelCacheImpl;
import com.lanritec.platform.pegasearch.indexer.internal.FTSDataTagRelevantRecordsCacheImpl;
import com.lanritec.platform.pegasearch.indexer.internal.IndexDelegator;
import com.lanritec.platform.pegasearch.indexer.internal.IndexMetadataCache;
import com.lanritec.platform.pegasearch.indexer.internal.IndexUtils;
import com.lanritec.platform.pegasearch.indexer.internal.IndexerInternal;
import com.lanritec.platform.pegasearch.internal.Delayer;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.pegasearch.internal.dao.DataAdminProductDAO;
import com.lanritec.platform.pegasearch.internal.dao.FTSNodesDAO;
import com.lanritec.platform.pegasearch.internal.dao.LogClusterTableDAO;
import com.lanritec.platform.pegasearch.internal.util.IndexDirectoryUtils;
import com.lanritec.platform.pegasearch.internal.util.IndexManagementLockUtils;
import com.lanritec.platform.pegasearch.internal.util.NotificationsMail;
import com.lanritec.platform.pegasearch.searcher.PegaSearcher;
import com.lanritec.platform.search.indexmanager.IndexAdmin;
import com.lanritec.platform.search.searchmanager.SearchManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;

/**
 * Holds no mutable state besides the injected collaborators. Node and cluster state is read from
 * or written to the DAOs and search services on each call, so results follow the current database
 * rows.
 */
public class PegaSearchProviderImpl implements PegaSearchProvider {

  /**
   * Registers the module version string when the class loads; the value is not read again in this
   * class.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog =
          new LogHelper("PegaSearch.SearchManager.PegaSearchProviderImpl");
  /**
   * Separate logger that traces entry into the public operations; triggerBulkReIndexing also
   * passes it a Throwable so a stack trace is logged.
   */
  private static final LogHelper oLogCallStack =
          new LogHelper("PegaSearch.SearchManager.CallStack");

  /**
   * Format template filled with a node ID. It is used when a space query fails on an offline node
   * and when an offline node is asked to become an index node.
   */
  private static final String MSG_ADD_OFFLINE_NODE            = "Unable to add %s as indexing node; It seems to be offline. Please verify the nodeID specified.";

  private SearchManager searchManager;
  private SearchClusterAdminInternal searchClusterAdmin;
  private IndexAdmin indexAdmin;
  private PRDataProviderForModules dataProviderForModules;
  private FTSSettings ftsSettings;
  private SearchNodeStatus searchNodeStatus;
  private PegaIndexManager pegaindexManager;
  private PRSessionProviderForModules sessionProvider;
  private PRExecProviderForModules execProviderForModules;
  private FTSDataModelCacheImpl dataCache;
  private FTSDataTagRelevantRecordsCacheImpl relevantRecordsCache;
  private PegaSearcher searcher;
  private SearchNodeSettings searchNodeSettings;
  private OOTBIndexCreator ootbIndexCreator;
  private PegaIndexAdmin pegaIndexAdmin;
  private IndexHelperAPI indexHelper;
  private IndexMetadataCache indexMetadataCache;
  /**
   * Feature flags. ES_INITIALIZE_EMBEDDED_CLUSTER decides throughout whether this node runs an
   * embedded cluster (index directories, bootstrap, allocation toggling) or uses a client/server
   * cluster.
   */
  private CapabilityChecker capabilities;
  /**
   * Indirection for sleeps, used by the lock-retry loop, the bootstrap polling and the pulse
   * delay.
   */
  private Delayer delayer;

  /**
   * Stores every collaborator as given; no validation or startup work happens here, so nothing
   * runs until initializeFTS is called.
   */
  @Inject
  public PegaSearchProviderImpl(
      IndexAdmin indexAdmin,
      SearchClusterAdminInternal searchClusterAdmin,
      PRDataProviderForModules dataProviderForModules,
      SearchNodeStatus searchNodeStatus,
      SearchManager searchManager,
      FTSSettings ftsSettings, PRExecProviderForModules execProviderForModules,
      PegaIndexManager pegaindexManager,
      PRSessionProviderForModules sessionProvider,
      FTSDataModelCacheImpl dataCache,
      FTSDataTagRelevantRecordsCacheImpl relevantRecordsCache,
      PegaSearcher searcher, SearchNodeSettings searchNodeSettings,
      OOTBIndexCreator ootbIndexCreator, PegaIndexAdmin pegaIndexAdmin,
      IndexHelperAPI indexHelper, IndexMetadataCache indexMetadataCache, CapabilityChecker capabilities, Delayer delayer) {
    this.indexAdmin = indexAdmin;
    this.searchClusterAdmin = searchClusterAdmin;
    this.searchManager = searchManager;
    this.execProviderForModules = execProviderForModules;
    this.dataProviderForModules = dataProviderForModules;
    this.ftsSettings = ftsSettings;
    this.searchNodeStatus = searchNodeStatus;
    this.pegaindexManager = pegaindexManager;
    this.sessionProvider = sessionProvider;
    this.dataCache = dataCache;
    this.relevantRecordsCache = relevantRecordsCache;
    this.searcher = searcher;
    this.searchNodeSettings = searchNodeSettings;
    this.ootbIndexCreator = ootbIndexCreator;
    this.pegaIndexAdmin = pegaIndexAdmin;
    this.indexHelper = indexHelper;
    this.indexMetadataCache = indexMetadataCache;
    this.capabilities = capabilities;
    this.delayer = delayer;
  }

  /**
   * Normal, non-embedded start.
   */
  @Override
  public void initializeFTS() {
    initializeFTS(false);
  }

  @Override
  public void initializeFTS(boolean isEmbedded) {
    if (oLogCallStack.isDebugEnabled()) {
      oLogCallStack.debug("CallStack: PegaSearchProvider.initializeFTS(isEmbedded = %b) called", isEmbedded);
    }

    // Outside distributed mode every start is a no-op, including the locking and node-state
    // updates below.
    if (!ftsSettings.isDistributedMode()) {
      return;
    }

    PRThread thread = getPRThread();
    // These flags are read after the finally block, so they are declared outside the try.
    // reBuildIndices becomes true only when the node did index work, the master answered and the
    // start is not embedded.
    boolean reBuildIndices = false;
    boolean isMasterReachable = false;
    boolean isFirstRunAfterInstall = false;

    // Hold the node lock while evaluating node configuration
    IndexManagementLockUtils.acquireNodeLock();
    // The node lock is held for the whole configuration phase, so a concurrent reinitializeFTS or
    // shutdownFTS, which take the same lock, cannot interleave. It is released in the finally,
    // before the log-cluster cleanup and the re-index submission.
    try {

      // Evaluated once, before the node is marked STARTING. The result is passed to the bootstrap
      // decision and to the bulk re-index task.
      isFirstRunAfterInstall = SearchInitlizationUtils.isFirstRunAfterInstall(thread,getDataAdminProductDAO());

      oLog.infoForced("FTS node initialization: starting, first run after install: " +
              isFirstRunAfterInstall + "; is embedded = " + isEmbedded);

      // Writes STARTING to the node table first, so other nodes reading states see this node as
      // STARTING until it ends ACTIVE or FAILED.
      getFTSNodesDAO().updateIndexerState(NodeState.STARTING, thread);
      String currentHostId = getCurrentHostId(thread);

      // Indexer instances are created before any index or search call below uses the indexer.
      setupFTSModules();

      Set<FTSNode> nodes = getFTSNodesDAO().getNodes(thread);
      FTSNode ftsNode = getNode(nodes, currentHostId);
      // Thrown outside the inner try. The node stays STARTING, the finally still releases the lock
      // and runs the log-cluster cleanup, and the exception reaches the caller with no re-index
      // submitted.
      if (ftsNode == null) {
        throw new PRRuntimeException("Unable to find node with node id '%s'", currentHostId);
      }

      boolean shouldEmbeddedSearchBeEnabled = capabilities.isActivated(SearchCapability.ES_INITIALIZE_EMBEDDED_CLUSTER);
      boolean isClientServerMode = ftsSettings.isClientServerMode();

      // In embedded mode this branch negotiates the bootstrap and the index directory. Otherwise,
      // only a non-embedded start that has not yet bootstrapped updates the stored settings.
      if (shouldEmbeddedSearchBeEnabled) {
        handleBootStrapAndSetIndexDirectory(isEmbedded, thread, nodes, ftsNode, isFirstRunAfterInstall);
      } else if (!isEmbedded && !ftsSettings.isBootstrapPerformed()) {
        // to bootstrap client server mode if needed
        SearchInitlizationUtils.updateDASSOnBootStrap(ftsSettings, thread, getDataAdminProductDAO());
      }

      // Both caches are loaded in either mode, before the global-lock section runs.
      dataCache.initializeDataModelCache(ftsSettings.useDataInstances());
      relevantRecordsCache.initializeDataTagRelavantCache();

      // True for an index node and, when the embedded capability is off, for every node; so in
      // client/server mode each starting node runs the index creation below.
      boolean performOpsForIndexNode = ftsNode.isIndexNode() || !shouldEmbeddedSearchBeEnabled;

      try {
        // Passes !shouldEmbeddedSearchBeEnabled as the client/server flag, so offline-node cleanup
        // runs only for embedded clusters on non-embedded starts with auto cleanup enabled. This
        // call blocks until GlobalInitializeFTSLock is obtained.
        initializeFTSAndRemoveOfflineIndexNodesWithLock(ftsNode, !shouldEmbeddedSearchBeEnabled, isEmbedded, thread);

        if (performOpsForIndexNode) {
          oLog.infoForced("FTS initialization: checking if OOTB and dedicated indices need to be created '%s'", currentHostId);
          // creating OOTB indexes if not created
          ootbIndexCreator.createIndexes(thread);

          // creating dedicated indexes if required
          ((PegaIndexAdminInternal) pegaIndexAdmin).createDedicatedIndexes();

          // Called with 0 for embedded clusters only, where shutdown passes -1; client/server mode
          // skips it.
          if (!isClientServerMode) {
            // Initializing master election count
            searchClusterAdmin.updateCountOfMasterEligibleNodes(0, thread);
          }
        }

        // Checked after the index work. A node that created indices can still find the master
        // unreachable and then skips replicas and re-indexing.
        isMasterReachable = searchManager.isMasterReachable();

        // Embedded starts never set reBuildIndices, so they never trigger the bulk re-index after
        // the locks are released.
        if (performOpsForIndexNode && isMasterReachable && !isEmbedded) {
          updateNumOfReplicas(thread);
          reBuildIndices = true;
        }

        // Reached even when the master is unreachable: the node becomes ACTIVE and initialized,
        // and only an error is logged below.
        getFTSNodesDAO().updateIndexerState(NodeState.ACTIVE, thread);

        if(isMasterReachable) {
          if (shouldEmbeddedSearchBeEnabled) {
            oLog.infoForced("Initialized embedded full text search functionality for this node. Full-text search enabled for node " + ftsNode.getId());
          } else {
            oLog.infoForced("Client/Server full text search is accessible by REST. Full-text search is enabled");
          }
        } else {
          oLog.error("Cannot enable full-text search for node " + ftsNode.getId() + ". Possible cause: None of the search index host nodes are reachable.");
        }

        // reinitializeFTS and shutdownFTS read this flag through isFTSNodeInitializedImmediate to
        // decide readiness.
        searchNodeStatus.setFTSNodeInitializationStatus(true);
      } catch (Exception ex) {
        // Any failure in the inner block is contained here. The node is marked FAILED, cluster
        // state is logged, and the method continues to the finally and the re-index check with the
        // flags as they stood.
        getFTSNodesDAO().updateIndexerState(NodeState.FAILED, thread);
        oLog.error("Failed to initialize full text search functionality for this node.", ex);
        logESClusterState();
        searchNodeStatus.setFTSNodeInitializationStatus(false);
      }
    } finally {
      // Released before the log-cluster work, so that work runs without the node lock. Its own
      // failures are only logged.
      IndexManagementLockUtils.releaseNodeLock();

      try {
        updatesBasedOnLogClusterEntries(isMasterReachable, thread);
      } catch (Exception e) {
        oLog.error("Exception post search initialization: ", e);
      }
    }

    // Submit a bulk re-index request
    if (!isEmbedded && reBuildIndices) {
      // Runs after both locks are gone. triggerBulkReIndexing only submits a task, so this method
      // returns without waiting for re-indexing.
      oLog.infoForced("FTS initialization: checking if indices need to be reindexed (no more messages = nothing was needed)");
      triggerBulkReIndexing(isFirstRunAfterInstall);
    }
  }

  /**
   * Best-effort diagnostics after a failed start. Any exception while querying the cluster becomes
   * a warning, so it cannot replace the original failure.
   */
  private void logESClusterState() {
    try {
      ESClusterInfo clusterInfo = searchManager.getClusterInfo();
      oLog.infoForced("FTS initialization: ES cluster info - '%s'", clusterInfo.getClusterInfo());
      oLog.infoForced("FTS initialization: ES shards info - '%s'", clusterInfo.getShardsInfo());
      detectAndLogActiveNodes();
    } catch (Exception e) {
      if(oLog.isWarnEnabled()) {
        oLog.warn("FTS initialization: problem with retrieving cluster state info - '%s'", e);
      }
    }
  }

  private void detectAndLogActiveNodes() {
    Set<FTSNode> activeESNodes = searchNodeSettings.getFTSNodesDAO().getActiveIndexNodes(getPRThread());
    StringBuilder builder = new StringBuilder();
    builder.append("FTS initialization: ES cluster active nodes: ");
    // Each node is appended followed by ' ,', so the line ends with a trailing separator; an empty
    // set logs just the prefix.
    activeESNodes.forEach(nodeId -> builder.append(nodeId.toString()).append(" ,"));
    oLog.infoForced(builder.toString());
  }

  /**
   * Starts the local engine first. Then, only when all three conditions hold, it demotes each
   * index node the cluster reports offline.
   */
  private void initializeFTSAndRemoveOfflineIndexNodes(FTSNode ftsNode, boolean isClientServerMode, boolean isEmbedded, PRThread thread) {
    _initializeFTS(ftsNode, thread);

    if(!isClientServerMode && !isEmbedded && ftsSettings.doAutoNodeCleanupAndReIndex()) {
      removeOfflineIndexNodes(thread);
    }
  }

  /**
   * Get a lock a initialize FTS and if not acquired wait 5 secs and retry
   *
   * @param ftsNode
   * @param isClientServerMode
   * @param isEmbedded
   * @param thread
   * @throws DatabaseException
   */
  private void initializeFTSAndRemoveOfflineIndexNodesWithLock(FTSNode ftsNode, boolean isClientServerMode, boolean isEmbedded, PRThread thread)
          throws DatabaseException {
    Database db = thread.getDatabase();

    // acquireLock returning 1 means the lock was obtained; every named lock in this class uses the
    // same test.
    final boolean gotLock = db.getLockManager().acquireLock("GlobalInitializeFTSLock", false, new HashStringMap()) == 1;
    if (gotLock) {
      try {
        initializeFTSAndRemoveOfflineIndexNodes(ftsNode, isClientServerMode, isEmbedded, thread);
      } finally {
        // Unlocked in finally, so a failure during initialization still frees the lock for other
        // nodes.
        db.getLockManager().unlock("GlobalInitializeFTSLock", false);
      }
    } else {
      // Each attempt that finds the lock taken sleeps 5000 ms and calls itself again, with no cap
      // on attempts. A start therefore waits as long as another node holds
      // GlobalInitializeFTSLock.
      delayer.sleep(5000);
      initializeFTSAndRemoveOfflineIndexNodesWithLock(ftsNode, isClientServerMode, isEmbedded, thread);
    }
  }

  /**
   * Returns the platform thread bound to the current Java thread; every node-identity lookup reads
   * its pxProcess page.
   */
  public PRThread getPRThread() {
    return ThreadContainer.get();
  }

  /**
   * Resolves in-progress indexing entries in the log cluster table after a start. It also collects
   * the index names still being re-indexed or synced elsewhere, so their disabled refresh is left
   * alone.
   */
  private void updatesBasedOnLogClusterEntries(boolean isMasterReachable, PRThread thread) {

    List<StringMap> listOfIndexingInProgressNodes = getLogClusterTableDAO().getIndexingInProgressEntries(thread, dataProviderForModules);
    List<String> listOfIndexesToBeSynced = new ArrayList<>();
    String currentNodeId = getCurrentHostId(thread);

    for (StringMap nodeEntry : listOfIndexingInProgressNodes) {
      String nodeId = nodeEntry.getString("pyNodeId");

      // Entries owned by an offline node or by this node are resolved as errors and are not added
      // to the protection list. The SystemNode is built from the ID alone.
      if (searchClusterAdmin.isNodeOffline(new SystemNode(nodeId, "", null, "")) || nodeId.equalsIgnoreCase(currentNodeId)) {
        getLogClusterTableDAO().resolveIndexEntry(thread, "Resolved-Error", "Status has been reset by FTS initialize.", nodeId, dataProviderForModules);
        continue;
      }

      String operation = nodeEntry.getString("pyOperation");
      // The index name follows the prefix and one separator character: 'ReIndex' has 7 characters,
      // hence substring(8), and 'Sync' has 4, hence substring(5). For example, 'Sync_work' yields
      // 'work'. Operations with other prefixes are ignored.
      if (operation.startsWith("ReIndex")) {
        listOfIndexesToBeSynced.add(operation.substring(8));
      } else if (operation.startsWith("Sync")) {
        listOfIndexesToBeSynced.add(operation.substring(5));
      }
    }


    updateToDefaultRefreshInterval(isMasterReachable, listOfIndexesToBeSynced);
  }

  /**
   * Restores a 5s refresh interval on indices whose refresh is disabled ("-1"). The whole step is
   * skipped when the master is unreachable.
   */
  private void updateToDefaultRefreshInterval(boolean isMasterReachable, List<String> listOfIndexesToBeSynced) {
    if (!isMasterReachable) {
      return;
    }

    IndexesInfo indexesInfo = pegaIndexAdmin.getIndicesInfo();
    List<String> indices = new ArrayList<>(indexesInfo.getOotbIndices().keySet());

    // Dedicated indices in RED state are excluded; all OOTB indices are included whatever their
    // state.
    for (Map.Entry<String, SearchIndexStatus> entry : indexesInfo.getDedicatedIndices().entrySet()) {
      if (IndexStatus.State.RED == entry.getValue().getState()) {
        continue;
      }
      indices.add(entry.getKey());
    }

    for (String indexName : indices) {
      // The help index is never changed.
      if ("help".equalsIgnoreCase(indexName)) {
        continue;
      }
      boolean isRefreshDisabled = "-1".equals(indexAdmin.getRefreshInterval(indexName));
      // For example, if index 'work' reports -1 and 'work' is in the sync list, it stays at -1.
      // Another index at -1 becomes 5s, and an index with any other interval is unchanged.
      if (isRefreshDisabled && !listOfIndexesToBeSynced.contains(indexName)) {
        indexAdmin.updateRefreshInterval("5s", indexName);
      }
    }
  }

  /**
   * Submits a re-index task only when indexing, distributed index mode and auto cleanup are all
   * enabled; otherwise it logs the skip at debug level.
   */
  private void triggerBulkReIndexing( boolean isFirstRunAfterInstall ) {
    boolean isIndexingEnabled = ftsSettings.isIndexingEnabled();
    boolean isDistributedIndexMode = ftsSettings.isDistributedIndexMode();
    boolean doAutoNodeCleanupAndReIndex = ftsSettings.doAutoNodeCleanupAndReIndex();

    if (isIndexingEnabled && isDistributedIndexMode && doAutoNodeCleanupAndReIndex) {
      oLog.debug("Triggering bulk re-indexing due to configuration");
      try {
        if (oLogCallStack.isDebugEnabled()) {
          oLogCallStack.debug("CallStack: Calling BuildIndicesTask", new Throwable());
        }
        BuildIndicesTask task = new BuildIndicesTask(sessionProvider,  dataProviderForModules,
                searchClusterAdmin, pegaindexManager, searcher, ftsSettings,
          indexHelper, indexMetadataCache, isFirstRunAfterInstall, pegaIndexAdmin);
        // The wrapper runs the task under the current access control context with the current
        // context class loader.
        Callable<Boolean> executable = Executors.privilegedCallableUsingCurrentClassLoader(task);
        // A single-thread pool is created per call; shutdown after submit lets the queued task
        // finish and then ends the thread. The returned Future is discarded, so a failure inside
        // the task is not seen here, and the catch below covers only submission errors.
        ExecutorService execService = Executors.newFixedThreadPool(1);
        execService.submit(executable);
        execService.shutdown();
      } catch (Exception e) {
        oLog.error("FTS initialization: error occurred while trying to reindex", e);
      }
    } else {
      if (oLog.isDebugEnabled()) {
        oLog.debug("Request to bulk re-index being skipped due to configuration: isIndexingEnabled = %b, isDistributedIndexMode = %b, doAutoNodeCleanupAndReIndex = %b",
                isIndexingEnabled, isDistributedIndexMode, doAutoNodeCleanupAndReIndex);
      }
    }
  }

  /**
   * Shared by the first start and by re-initialization. It starts the engine with settings
   * prepared from the node, records where the node lives, and sends a refresh pulse when an
   * index-capable node joins.
   */
  private void _initializeFTS(FTSNode node, PRThread thread) {

    ClipboardPage processPage = thread.getPage("pxProcess");
    String currentHostName = processPage.getString("pxSystemNode");
    String currentHostId = getCurrentHostId(thread);

    // Requires that the settings applied belong to this host; the comparison ignores case, as
    // everywhere in this class.
    if(!currentHostId.equalsIgnoreCase(node.getSysNodeID())) {
      throw new IllegalArgumentException(
              String.format("Invalid method invocation. The node argument [%s] should correspond to the current node [%s].",
                              node.getSysNodeID(), currentHostId));
    }
    if (oLog.isDebugEnabled()) {
      oLog.debug("FTS node initialization: current host is '%s'", currentHostId);
    }

    // The engine starts before the transport address is read, since the address comes from
    // searchManager afterwards.
    searchManager.startSearch(searchNodeSettings.prepareSettings(node, thread));

    if (capabilities.isActivated(SearchCapability.ES_INITIALIZE_EMBEDDED_CLUSTER)) {
      oLog.infoForced("FTS node initialization: updating node index directory to '%s' on host '%s' - make sure that different nodes don't share it!", node.getIndexDirectory(), currentHostId);
      // Persisted only in embedded mode, where each node owns a local index directory.
      getFTSNodesDAO().updateIndexDirectory(node.getIndexDirectory(), thread);
    }

    String address = searchManager.getTransportAddress(currentHostId, currentHostName);
    getFTSNodesDAO().updateIndexerAddress(address, thread);

    // In client/server mode every node sends the pulse; otherwise only index nodes do.
    if (node.isIndexNode() || ftsSettings.isClientServerMode()) {
      try {
        if (oLog.isDebugEnabled()) {
          oLog.debug("A master node [%s] has joined the cluster. Submitting refresh request.", node.getSysNodeID());
        }

        // Queues an RRFTS update with action=refreshClients. reinitializeFTS(Options) ignores that
        // action on index nodes and on nodes that are already ready. A failure to queue is logged
        // and does not fail the start.
        thread.getDatabase().addToUpdatesCache("RRFTS", "", "", "action=refreshClients", false, true);
      } catch (DatabaseException dbe) {
        oLog.error(dbe,
                "FTS node initialization: Failed to submit pulse request to re-initialize full text search for client nodes.");
      }
    }
  }

  /**
   * Decides this node's index directory in embedded mode. It first runs the bootstrap when one is
   * required and the start is not embedded.
   */
  private void handleBootStrapAndSetIndexDirectory(boolean isEmbedded,PRThread thread, Set<FTSNode> nodes,
                                                          FTSNode ftsNode, boolean isFirstRunAfterInstall) {
    String explicitIndexDirectory = getExplicitIndexDirectory();

    // Checked once up front; the directory choice and the wait below both use this result.
    boolean isExplicitIndexDirectoryAccessible = IndexDirectoryUtils.isExplicitIndexDirectoryAccessible(ftsNode.getSysNodeID(), explicitIndexDirectory);

    boolean isBootstrapPerformed = false;
    // First check, without a lock; performBootstrap repeats it under GlobalIndexingLock.
    if (!isEmbedded && SearchInitlizationUtils.isBootstrapRequired(nodes, explicitIndexDirectory, isFirstRunAfterInstall)) {
      isBootstrapPerformed = performBootstrap(thread, explicitIndexDirectory, isFirstRunAfterInstall);
    }

    // An explicit directory that is present but empty takes precedence: it is stored on the node
    // as is, and the emptiness check returns at once. When neither branch applies, the node keeps
    // the directory read from the node table.
    if (explicitIndexDirectory != null && explicitIndexDirectory.isEmpty()) {
      oLog.infoForced("FTS node initialization: -Dindex.directory set as empty for node '%s'", ftsNode.getSysNodeID());
      ftsNode.setIndexDirectory(explicitIndexDirectory);
      checkIndexDirectoryEmptiness(explicitIndexDirectory);
    } else if (isEmbedded || isBootstrapPerformed || isExplicitIndexDirectoryAccessible) {
      oLog.infoForced("FTS node initialization: index directory for node '%s' will be negotiated (embedded / bootstrap)", ftsNode.getSysNodeID());
      // Waiting first means that, when this node did not bootstrap itself, the directory is
      // negotiated only after no node is in BOOTSTRAP.
      waitIfAnyNodeIsBootstraping(thread, isBootstrapPerformed, isExplicitIndexDirectoryAccessible);
      ftsNode.setIndexDirectory(IndexDirectoryUtils.getBootstrapIndexDirectory(searchManager.getSearchConfig(),
              execProviderForModules.getSettings(),
              isExplicitIndexDirectoryAccessible));
      oLog.warn("FTS node initialization: index directory '%s' for node '%s' was negotiated",
              ftsNode.getIndexDirectory(), ftsNode.getSysNodeID());
      checkIndexDirectoryEmptiness(ftsNode.getIndexDirectory());
      // Handles the node lock file against the node table once the directory is final.
      IndexDirectoryUtils.processNodeLockFile(thread, ftsNode, getFTSNodesDAO());
    }
  }

  /**
   * Returns true only when this call obtained GlobalIndexingLock and bootstrap was still required
   * under it. A busy lock returns false at once, without waiting.
   */
  private boolean performBootstrap(PRThread thread, String explicitIndexDirectory, boolean isFirstRunAfterInstall) {

    Database db = thread.getDatabase();
    FTSSettings settings = ftsSettings;

    try {
      final boolean gotLock = db.getLockManager().acquireLock("GlobalIndexingLock", false, new HashStringMap()) == 1;
      if(gotLock) {
        try {
          Set<FTSNode> nodes = getFTSNodesDAO().getNodes(thread);
          // Re-read under the lock: if another node bootstrapped between the caller's first check
          // and this lock, nothing is done.
          if ( SearchInitlizationUtils.isBootstrapRequired(nodes, explicitIndexDirectory, isFirstRunAfterInstall ) ) {
            oLog.infoForced("Performing FTS bootstrap, explicit index directory = '%s', first run after install = " + isFirstRunAfterInstall, explicitIndexDirectory);
            // update node state
            getFTSNodesDAO().updateIndexerState(NodeState.BOOTSTRAP, thread);
            // update DASS
            SearchInitlizationUtils.updateDASSOnBootStrap(settings, thread, getDataAdminProductDAO());
            return true;
          } else {
            return false;
          }
        } finally {
          db.getLockManager().unlock("GlobalIndexingLock", false);
        }
      } else {
        return false;
      }
    } catch (DatabaseException ex) {
      // A database error while locking counts as "no bootstrap" and does not fail the start.
      oLog.error("Failed when trying to acquire lock to set master node setting.", ex);
      return false;
    }
  }

  /**
   * Polls every 100 ms, with no timeout, until no node is in BOOTSTRAP. It runs only when this
   * node did not bootstrap; a node that did has written its own BOOTSTRAP state and would
   * otherwise wait on itself.
   */
  private void waitIfAnyNodeIsBootstraping(PRThread thread, boolean isBootStrapPerformed,
                                           boolean isExplicitIndexDirectoryAccessible) {
    if (!isBootStrapPerformed && isExplicitIndexDirectoryAccessible) {
      boolean nodeWait = isAnyNodeBootstrapping(thread);
      while (nodeWait) {
        delayer.sleep(100);
        nodeWait = isAnyNodeBootstrapping(thread);
      }
    }
  }

  /**
   * Reads the node table afresh on each poll, so state changes by other nodes are seen.
   */
  private boolean isAnyNodeBootstrapping(PRThread thread) {
    Set<FTSNode> nodes = getFTSNodesDAO().getNodes(thread);
    for(FTSNode n : nodes) {
      if(n.getIndexerState() == NodeState.BOOTSTRAP) {
        return true;
      }
    }
    return false;
  }

  /**
   * Casts the indexer to IndexDelegator, so the injected manager must return that type here.
   */
  private void setupFTSModules() {
    ((IndexDelegator)pegaindexManager.getIndexer()).initializeIndexerInstances();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void reinitializeFTS(Options options) {
    if (oLogCallStack.isDebugEnabled()) {
      oLogCallStack.debug("CallStack: PegaSearchProvider.reinitializeFTS(Options [action = '%s']) called", options.getAction());
    }

    oLog.infoForced("starting re-initialization of full text search on this node");
    // The action is validated only after this mode test, so non-distributed setups return even for
    // an invalid action.
    if (!ftsSettings.isDistributedMode()) {
      return;
    }

    // Hold the node lock while evaluating node configuration
    IndexManagementLockUtils.acquireNodeLock();
    try {

      if (oLog.isDebugEnabled()) {
        oLog.debug("FTS re-initialization: options passed for Elasticsearch re-initialization " + options);
      }
      String action = options.getAction();
      // A null or empty action is rejected while the node lock is held; the finally releases the
      // lock.
      if (action == null || action.isEmpty()) {
        throw new IllegalArgumentException("Invalid action specified: " + action);
      }

      PRThread thread = getPRThread();
      String currentHostId = getCurrentHostId(thread);
      Set<FTSNode> nodes = getFTSNodesDAO().getNodes(thread);
      FTSNode ftsNode = getNode(nodes, currentHostId);
      if (ftsNode == null) {
        oLog.error("FTS re-initialization: Error in obtaining the current node details");
        return;
      }

      // Ready means this node's last start succeeded and the master answers. It decides both the
      // refreshClients skip and the allocation toggle.
      boolean isReady = searchNodeStatus.isFTSNodeInitializedImmediate() && isMasterReachable();
      oLog.debug("FTS re-initialization: Checking if node initialization is successful and master is reachable before re-initialization. Is Ready : " + isReady);
      // For example, refreshClients returns here on a non-index node that is initialized with a
      // reachable master, but proceeds on an uninitialized non-index node. refreshDataNodes
      // proceeds only on index nodes.
      if ("refreshClients".equalsIgnoreCase(action) && (ftsNode.isIndexNode() || isReady)) {
        oLog.debug("FTS re-initialization: Ignoring re-initialization since since action is refreshClientNode and  current node is either an index node or cluster state is ready");
        return;
      } else if("refreshDataNodes".equalsIgnoreCase(action) && !ftsNode.isIndexNode()) {
        oLog.debug("FTS re-initialization: Ignoring re-initialization since since action is refreshDataNodes and  current node is not an index node");
        return;
      }

      Database db = thread.getDatabase();

      try {
        // Unlike initialization, a busy lock is not retried here; the request is re-queued as a
        // pulse after a delay.
        final boolean gotLock = db.getLockManager().acquireLock("GlobalReInitialiseFTSLock", false, new HashStringMap()) == 1;
        if (gotLock) {
          Stopwatch lockWatch = Stopwatch.createStarted();
          if (oLog.isDebugEnabled()) {
            oLog.debug("FTS re-initialization: got '%s' lock for node '%s'",
                    "GlobalReInitialiseFTSLock", ftsNode.getSysNodeID());
          }
          try {
            // Allocation is switched off before shutdown only in embedded mode and only when
            // ready. reInitializeESNode re-enables it only if the master is reachable afterwards,
            // so a failure before that point leaves it off.
            if(isReady && capabilities.isActivated(SearchCapability.ES_INITIALIZE_EMBEDDED_CLUSTER)) {
              searchManager.toggleAllocation(false);
              oLog.debug("Disabled elasticsearch routing allocation");
            }
            // shutdownFTS takes the node lock again while this method holds it. It marks the node
            // STOPPED, resolves log-cluster entries and may delete the keystore directory before
            // the restart.
            shutdownFTS();
            reInitializeESNode(ftsNode, options, thread);
          } finally {
            db.getLockManager().unlock("GlobalReInitialiseFTSLock", false);

            if (oLog.isDebugEnabled()) {
              oLog.debug("FTS re-initialization: released '%s' lock for node '%s after %d ms'",
                      "GlobalReInitialiseFTSLock", ftsNode.getSysNodeID(),
                      lockWatch.elapsed(TimeUnit.MILLISECONDS));
            }
          }
        } else {
          // Another node holds the re-init lock, so this call blocks 30 seconds and then queues
          // its own request for later.
          submitPulseRequestIfNoGlobalLock(options, ftsNode, thread);
        }
      } catch (DatabaseException ex) {
        oLog.error("Failed when trying to acquire lock to re-initialize FTS.", ex);
      }
      // Logged even when the lock attempt failed with a database error or the request was
      // deferred.
      oLog.infoForced("completed re-initialization of full text search on this node");
    } finally {
      IndexManagementLockUtils.releaseNodeLock();
    }
  }


  /**
   * Re-queues a reinit pulse for this node. When the options carry no settings, settings are
   * rebuilt from the node's current role and directory, so a deferred refreshClients request comes
   * back as a reinit with the same configuration.
   */
  private void submitPulseRequestIfNoGlobalLock(Options options, FTSNode ftsNode, PRThread thread) {
    delayer.sleep( 30000, () -> oLog.warnForced("Thread to pause submitting the pull request has been interrupted."));

    try {
      NodeSettings nodeSettings = options.getNodeSettings();
      if (nodeSettings == null) {
        nodeSettings = new NodeSettings.Builder().data(ftsNode.isIndexNode()).indexDirectory(ftsNode.getIndexDirectory()).build();
      }

      thread.getDatabase().addToUpdatesCache("RRFTS", "", "", buildPulseParameters(ftsNode.getSysNodeID(), nodeSettings), true, false);
    }
    catch (DatabaseException dbe) {
      oLog.error(dbe,
              "Failed to submit pulse request to re-initialize full text search on node [%s]. Please contact your system administrator.", ftsNode.getSysNodeID());
    }
  }

  /**
   * @param ftsNode
   * @param options
   * @param thread
   */
  private void reInitializeESNode(FTSNode ftsNode, Options options, PRThread thread) {
    // Null when the request carried no settings, such as refreshClients from
    // reinitializeFTS(NodeSettings); it controls the replica update below.
    NodeSettings nodeSettings = options.getNodeSettings();

    getFTSNodesDAO().updateIndexerState(NodeState.STARTING, thread);

    // Applies any requested directory to the node; the returned flag is passed on to the
    // notification mail.
    boolean isIndexNodeDeletion = SearchInitlizationUtils.setIndexDirectoryFromSettings(ftsNode, nodeSettings,
            execProviderForModules.getSettings());

    boolean success = true;
    try {
      oLog.infoForced("Starting re-initialization of Elasticsearch on node '%s'", ftsNode.getSysNodeID());
      _initializeFTS(ftsNode, thread);
      // Index recreation runs for index nodes on every action except refreshDataNodes.
      if (!"refreshDataNodes".equalsIgnoreCase(options.getAction()) && ftsNode.isIndexNode()) {
        oLog.infoForced("Elasticsearch re-initialization: 'refreshDataNodes' action triggered");

        if (ftsSettings.useDataInstances()) {
          if (oLog.isDebugEnabled()) {
            oLog.debug("Elasticsearch re-initialization: useDataInstances = true, check if dedicated indices need to be recreated");
          }
          dataCache.initializeDataModelCache(true);
          // creating dedicated indexes if required
          ((PegaIndexAdminInternal) pegaIndexAdmin).createDedicatedIndexes();
        }
        if (oLog.isDebugEnabled()) {
          oLog.debug("Elasticsearch re-initialization: check if OOTB indices need to be recreated");
        }
        // If OOTB creation reports false, the method returns here. The master-eligible update,
        // allocation re-enable, indexer restart and ACTIVE state are skipped, the node remains
        // STARTING, and only the finally block runs.
        if (!ootbIndexCreator.createIndexes(thread)) {
          return;
        }
        // Initializing master election count
        searchClusterAdmin.updateCountOfMasterEligibleNodes(0, thread);
      }

      if (isMasterReachable()) {
        // Replica counts are recomputed only when explicit node settings came with the request.
        if (nodeSettings != null) {
          updateNumOfReplicas(thread);
        }

        if(capabilities.isActivated(SearchCapability.ES_INITIALIZE_EMBEDDED_CLUSTER)) {
          searchManager.toggleAllocation(true);
          oLog.debug("Enabled elasticsearch routing allocation");
        }
      }

      // Restarts the four indexer types that shutdownFTS stops, in the same order.
      IndexType[] types = {
              IndexType.RULE,
              IndexType.WORK,
              IndexType.DATA,
              IndexType.CUSTOM
      };

      for (IndexType t : types) {
        ((IndexerInternal) pegaindexManager.getIndexer(t)).start();
      }

      getFTSNodesDAO().updateIndexerState(NodeState.ACTIVE, thread);
      searchNodeStatus.setFTSNodeInitializationStatus(true);
      oLog.infoForced("Re-initialized full text search functionality for node - '%s'", ftsNode.toString());
    } catch (Exception ex) {
      // Any exception after STARTING leaves the node FAILED and marked uninitialized; the
      // exception is not rethrown.
      getFTSNodesDAO().updateIndexerState(NodeState.FAILED, thread);
      searchNodeStatus.setFTSNodeInitializationStatus(false);
      oLog.error("Failed to re-initialize full text search functionality for node - " + ftsNode.toString(), ex);
      success = false;
    } finally {
      // Mail is sent only for reinit actions with host monitoring on. The early-return path above
      // also reaches it with success still true.
      if (ftsSettings.isSearchHostNodeMonitoringEnabled() && "reinit".equals(options.getAction())) {
        NotificationsMail.sendMail(isIndexNodeDeletion, success, ftsNode, ftsSettings, sessionProvider, thread);
      }
    }

  }

  /**
   * Asks searchManager on every call, so each use queries the cluster afresh, and two calls in one
   * operation can disagree.
   */
  private boolean isMasterReachable() {
    return searchManager.isMasterReachable();
  }

  @Override
  public void reinitializeFTS(NodeSettings settings) {
    if (oLogCallStack.isDebugEnabled()) {
      oLogCallStack.debug("CallStack: PegaSearchProvider.reinitializeFTS(NodeSettings) called");
    }

    Options options;
    // Non-null settings become a reinit request; null becomes a refreshClients request.
    if (settings != null) {
      options = new Options.Builder().action("reinit").nodeSettings(settings).build();
    } else {
      options = new Options.Builder().action("refreshClients").build();
    }
    reinitializeFTS(options);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void shutdownFTS() {
    if (oLogCallStack.isDebugEnabled()) {
      oLogCallStack.debug("CallStack: PegaSearchProvider.shutdownFTS() called");
    }

    // As with start, nothing happens outside distributed mode, including the final log-cluster and
    // keystore cleanup.
    if (!ftsSettings.isDistributedMode()) {
      return;
    }

    PRThread thread = getPRThread();
    oLog.infoForced("Shutting down FTS node");

    Stopwatch watch = Stopwatch.createStarted();

    // Not interrupting a currently running re-initialize, for synchronization
    IndexManagementLockUtils.acquireNodeLock();

    // Holding the node lock makes a shutdown wait for a running start or re-initialization.
    try {
      getFTSNodesDAO().updateIndexerState(NodeState.STOPPING, thread);
      try {
        stopAllIndexers();
      } catch (InterruptedException ie) {
        // An interrupt during indexer shutdown skips the remaining types. The interrupt flag is
        // restored and shutdown continues with the engine.
        oLog.warn("Shutdown process has been interrupted.");
        Thread.currentThread().interrupt();
      }

      boolean result = false;

      // Only a node whose last start succeeded can lower the master-eligible count; an
      // uninitialized node leaves cluster counts untouched.
      if (searchNodeStatus.isFTSNodeInitializedImmediate()) {
        result = updateESSettings(thread);
      }

      // Runs whatever the settings result, and before the remote replica update.
      searchManager.shutdownSearch();

      // Attempted only when this node was an index node and the count decrement succeeded;
      // failures are logged and do not stop shutdown.
      if (result) {
        try {
          searchClusterAdmin.updateReplicaCountOnRemoteNode(thread);
          oLog.infoForced("FTS node shutdown: update replica complete.");
        } catch (FTSClusterRequestFailedException e) {
          oLog.error("Error while updating the replica count on remote node", e);
        } catch (Exception exception) {
          oLog.error("Unexpected error while updating the replica count on remote node : ", exception);
        }
      }

      searchNodeStatus.setFTSNodeInitializationStatus(false);
      getFTSNodesDAO().updateIndexerState(NodeState.STOPPED, thread);
      oLog.infoForced("Stopped full text search functionality for this node.");
    } finally {
      // Everything in this finally runs even if a state update above throws. The lock is freed,
      // timing is logged, all in-progress log-cluster entries are resolved with a null node ID,
      // and the keystore directory is removed.
      IndexManagementLockUtils.releaseNodeLock();

      oLog.infoForced("Shutting down FTS node completed, it took %d ms.",
              watch.elapsed(TimeUnit.MILLISECONDS));

      // Marking the entry as resolved in LOG cluster table.
      getLogClusterTableDAO().resolveIndexEntry(thread, "Resolved-Cancelled", "Removed offline node.", null, dataProviderForModules);

      deleteKeyStoreAndTrustStoreDirectory();
    }
  }

  /**
   * Deletes the keystore/truststore directory only when search encryption is enabled.
   * FileUtils.forceDelete deletes directories recursively and throws if the path is missing, which
   * is logged at debug level only.
   */
  private void deleteKeyStoreAndTrustStoreDirectory() {
    if (ftsSettings.isEncryptionEnabledForSearch()) {
      try {
        FileUtils.forceDelete(new File(IndexDirectoryUtils.getKeyTrustStoreDirectory(execProviderForModules.getSettings())));
      } catch (IOException e) {
        oLog.debug("Error in deleting keystore/truststore directory", e);
      }
    }
  }

  /**
   * Returns true only when this node is an index node and the master-eligible count was
   * decremented. On success with auto cleanup enabled, the node's stored index directory is also
   * updated, keyed by the upper-cased host ID.
   */
  private boolean updateESSettings(PRThread thread) {
    if (!isMasterEligibleNode(thread)) {
      return false;
    }

    boolean result = tryDecreaseMasterEligibleNodes(thread);

    if (result && ftsSettings.doAutoNodeCleanupAndReIndex()) {
      String currentHostId = getCurrentHostId(thread);
      getFTSNodesDAO().updateIndexDirectoryIfExists(currentHostId.toUpperCase(), thread);
    }

    return result;
  }


  /**
   * Passes -1 to lower the count by one. Any exception is logged as a warning and reported as
   * false, so shutdown carries on.
   */
  private boolean tryDecreaseMasterEligibleNodes(PRThread thread) {
    try {
      searchClusterAdmin.updateCountOfMasterEligibleNodes(-1, thread);
      return true;
    } catch (FTSException ftsException) {
      oLog.warnForced("Failed to update master eligible nodes for shutdown process. ", ftsException);
    } catch (Exception exception) {
      oLog.warnForced("Unexpected exception during update master eligible nodes for shutdown process. ", exception);
    }

    return false;
  }

  /**
   * Stops each of the four types in turn through the one delegating indexer. Each type is awaited
   * before the next starts, so the shutdown time is the sum of the per-type waits.
   */
  private void stopAllIndexers() throws InterruptedException {
    IndexType[] types = {
        IndexType.RULE, IndexType.WORK, IndexType.DATA, IndexType.CUSTOM
    };

    for (IndexType t : types) {
      IndexDelegator indexer = (IndexDelegator) pegaindexManager.getIndexer();
      IndexDetails indexDetails = new IndexDetails(t, t.asLowerString());

      oLog.infoForced("FTS node shutdown: stopping, and cancelling indexer for index type '%s'", t);

      Stopwatch watch = Stopwatch.createStarted();

      indexer.stop(indexDetails);
      // The extra cancel, with false as its last argument, is issued only when settings force
      // legacy batch indexing.
      indexer.cancel(indexDetails, false, true);
      if (ftsSettings.doesSettingForceLegacyBatchIndexing()) {
        indexer.cancel(indexDetails, false, false);
      }
      // Blocks until the indexer reports this type finished; an interruption reaches shutdownFTS
      // as InterruptedException.
      indexer.waitTillCompletion(indexDetails);

      oLog.infoForced("FTS node shutdown: stopping, and cancelling for index type '%s' complete, it took %d ms",
              t, watch.elapsed(TimeUnit.MILLISECONDS));
    }
  }

  /**
   * Returns TRUE if current node is an index node
   * @param thread
   * @return
   */
  private boolean isMasterEligibleNode(PRThread thread) {
    // True when the current host ID matches, ignoring case, any node in the table's index-node
    // set.
    String currentHostId = getCurrentHostId(thread);
    Set<FTSNode> nodes = getFTSNodesDAO().getIndexNodes(thread);
    for(FTSNode n : nodes) {
      if(n.getSysNodeID().equalsIgnoreCase(currentHostId)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Demotes each index node the cluster reports offline by applying data=false. For an offline
   * remote node, that clears its directory in the table instead of sending a pulse.
   */
  public void removeOfflineIndexNodes(PRThread thread) {
    if (oLogCallStack.isDebugEnabled()) {
      oLogCallStack.debug("CallStack: PegaSearchProvider.removeOfflineIndexNodes(PRThread) called");
    }

    Set<FTSNode> indexNodes = getFTSNodesDAO().getIndexNodes(thread);
    for (FTSNode node : indexNodes) {
      if (searchClusterAdmin.isNodeOffline(node)) {
        configureNodeWithSettings(node, new NodeSettings.Builder().data(false).build(), thread);
      }
    }
  }

  /**
   * Remove an offline index node with its nodeId.
   *
   * @param nodeId None-null string. It should be a valid node Id.
   * @throws IllegalArgumentException if nodeId is invalid.
   */
  @Override
  public void removeIndexNode(String nodeId) {
    if (oLogCallStack.isDebugEnabled()) {
      oLogCallStack.debug("CallStack: PegaSearchProvider.removeIndexNode(nodeId = '%s') called");
    }

    // Checks run in order: unknown ID, node still online, node not an index node. Each throws
    // IllegalArgumentException before any change is made.
    PRThread thread = getPRThread();
    Set<FTSNode> nodes = getFTSNodesDAO().getNodes(thread);
    FTSNode givenNode = getNode(nodes, nodeId);

    if (givenNode == null) {
      throw new IllegalArgumentException("Given node Id " + nodeId + " is invalid. Please specify a valid node Id");
    }

    if (!searchClusterAdmin.isNodeOffline(givenNode)) {
      throw new IllegalArgumentException("Given Node Id " + nodeId + " is a running node. Only offline nodes can be removed");
    }

    if (!givenNode.isIndexNode()) {
      throw new IllegalArgumentException("Given node Id is of non-search node. Please specify index host node ID: " + nodeId);
    }

    configureNodeWithSettings(givenNode, new NodeSettings.Builder().data(false).build(), thread);
  }

  /**
   * Update the number of replicas.
   */
  @Override
  public void updateNumOfReplicas(PRThread thread) {
    if (oLogCallStack.isDebugEnabled()) {
      oLogCallStack.debug("CallStack: PegaSearchProvider.updateNumOfReplicas() called");
    }

    // A busy GlobalIndexingLock means the update is skipped with nothing logged, and the caller is
    // not told.
    Database db = thread.getDatabase();

    try {
      final boolean gotLock =
              db.getLockManager()
                      .acquireLock(
                              "GlobalIndexingLock", false, new HashStringMap()) == 1;
      if (gotLock) {
        try {
          // IndexUtils computes the target count. Any failure while computing or applying it is
          // logged, and the lock is still released.
          updateNumOfReplicasOnEachIndex(IndexUtils.getReplicaCount(ftsSettings, indexAdmin, searchClusterAdmin));
        } catch (Exception ex) {
          oLog.error("Exception while updating replica count." + ex.toString(), ex);
        } finally {
          db.getLockManager()
                  .unlock(
                          "GlobalIndexingLock", false);
        }
      }
    } catch (DatabaseException ex) {
      oLog.error("Failed when trying to acquire lock to set replica count.", ex);
    }
  }

  /**
   * Compares only until one index differs. If the first index already has the target count, the
   * loop stops and nothing is updated; once one index is updated, every later one is updated
   * without a check. For example, with target 1 and [a=1, b=0] nothing changes; with [a=0, b=1]
   * both are set to 1.
   */
  private void updateNumOfReplicasOnEachIndex(int count) {
    if (oLog.isDebugEnabled()) {
      oLog.debug("Request received to update replica count to [%d] for all indexes in cluster.", count);
    }

    boolean updateOnAllIndexes = false;
    String[] indices = indexAdmin.getIndicesInfo();
    for (String indexName : indices) {
      if (!updateOnAllIndexes && indexAdmin.getReplicaCount(indexName) == count) {
        break;
      }

      indexAdmin.updateReplicaCount(count, indexName);
      if (!updateOnAllIndexes && oLog.isDebugEnabled()) {
        oLog.debug("Setting replica count to [%d] for all indexes in cluster.", count);
      }
      updateOnAllIndexes = true;
    }
  }


  /**
   * Configure the given nodes with their settings and remove all other index nodes that are not in the given map.
   * <p>
   * Throws an exception when the map has unknown nodeIds.
   * @param entries - it should include all the nodeIds assigned as index nodes.
   * @throws IllegalArgumentException When the nodeId is incompatible.
   */
  @Override
  public void configureNodes(Map<String, NodeSettings> entries) {
    if (oLogCallStack.isDebugEnabled()) {
      oLogCallStack.debug("CallStack: PegaSearchProvider.configureNodes(entries) called");
    }

    PRThread thread = getPRThread();
    Set<FTSNode> nodes = getFTSNodesDAO().getNodes(thread);

    // Cloud deployments are refused after the node table is read but before any validation or
    // change.
    if (ftsSettings.isOnCloud()) {
      throw new PRRuntimeException("Cannot add/remove search nodes using this API while on cloud");
    }

    // validating the given map passed
    validateNodes(entries, nodes);

    // Listed nodes are applied first, then every index node absent from the map is demoted. An
    // empty map therefore demotes all index nodes.
    configureNodesWithSettings(entries, nodes, thread);

    for (FTSNode n : nodes) {
      // Uses the index flags from the snapshot read at the start; membership is tested against the
      // map keys, ignoring case.
      if (n.isIndexNode() && (!containsNode(entries, n.getSysNodeID()))) {
        configureNodeWithSettings(n, new NodeSettings.Builder().data(false).build(), thread);
      }
    }
  }

  /**
   * Applies the given settings to each listed node whose current configuration differs from them.
   */
  private void configureNodesWithSettings(Map<String, NodeSettings> entries, Set<FTSNode> nodes, PRThread thread) {
    for (Map.Entry<String, NodeSettings> entry : entries.entrySet()) {
      FTSNode thisNode = getNode(nodes, entry.getKey());

      // validateNodes has already rejected unknown IDs for both public callers; this repeats the
      // check within this method.
      if (thisNode == null) {
        throw new IllegalArgumentException(String.format("Given node Id [%s] is invalid. Please specify a valid node Id", entry.getKey()));
      }

      NodeSettings newSettings = entry.getValue();

      // For data=true, a node is already configured when it is an index node and either no
      // directory is requested or the directory matches, ignoring case. For data=false, it is
      // already configured when it is not an index node. For example, data=true with a blank
      // directory on an existing index node is skipped.
      boolean isAlreadyConfigured = newSettings.isData() ? thisNode.isIndexNode() &&
                                                     (StringUtils.isBlank(newSettings.getIndexDirectory()) ||
                                                      thisNode.getIndexDirectory().equalsIgnoreCase(newSettings.getIndexDirectory()))
                                                   : !thisNode.isIndexNode();

      if (isAlreadyConfigured) {
        continue;
      }

      // Disk space is checked only while the search manager reports ready; otherwise the change is
      // applied without the check.
      if(searchManager.isReady()) {
        validateNodeUsableSpace(thisNode, newSettings);
      }

      configureNodeWithSettings(thisNode, newSettings, thread);
    }
  }

  /**
   * When validation is enabled, a node being made an index node must have at least the total
   * primary index size free.
   */
  private void validateNodeUsableSpace(FTSNode node, NodeSettings newSettings) {
    if (newSettings.isData() && ftsSettings.isUsableSpaceValidationEnabled()) {
      double usableSpace = 0;
      try {
        usableSpace = searchClusterAdmin.getUsableSpace(node.getSysNodeID(), newSettings.getIndexDirectory()) / (1024L * 1024L);
      }
      catch(FTSClusterRequestFailedException e){
        // an offline node cannot be added as an indexing node
        if(searchClusterAdmin.isNodeOffline(node)) {
          throw new IllegalArgumentException(String.format(MSG_ADD_OFFLINE_NODE, node.getSysNodeID()));
        }
        // otherwise skip the validation instead of blocking the user
        oLog.error("Ignoring the node usable space validation. Cause ::%s", e.getMessage());
        // A failed space query on an online node skips the check instead of blocking the
        // configuration.
        return;
      }

      // Usable space is divided by 1024*1024 and the summed primary size by 1024.0 before the
      // comparison, and both results are reported as MB in the message.
      double indexSize = getTotalIndexSize()/1024.0;
      if (usableSpace < indexSize) {
        String message = String.format("Index host node [%s] has insufficient free disk space. Available [%f MB], Required [%f MB]", node.getSysNodeID(), usableSpace, indexSize);
        throw new IllegalArgumentException(message);
      }
    }
  }

  /**
   * Sums the primary sizes of every index except help. An index whose status cannot be read is
   * logged and counts as zero, so the total can be lower than the real size.
   */
  private double getTotalIndexSize() {
    double indexSize = 0;
    String[] indices = indexAdmin.getIndicesInfo();
    for (String indexName: indices) {
      if ("help".equalsIgnoreCase(indexName)) {
        continue;
      }
      try {
        IndexStatus indexStatus = pegaindexManager.getIndexer().getIndexStatus(new IndexDetails(null, indexName));
        indexSize = indexSize + indexStatus.getPrimarySize();
      } catch (FTSException e) {
        String msg = "Error in getting index status for index type " + indexName;
        oLog.error(msg, e);
      }
    }
    return indexSize;
  }

  /**
   * Takes one of three routes. The current node reinitializes itself synchronously; an offline
   * remote node can only be demoted, by editing its table row; an online remote node gets an RRFTS
   * reinit pulse and applies the change itself.
   */
  private void configureNodeWithSettings(FTSNode ftsNode, NodeSettings settings, PRThread thread) {
    String currentHostId =getCurrentHostId(thread);
    String nodeId = ftsNode.getSysNodeID();

    if (oLog.isDebugEnabled()) {
      oLog.debug("Configuring node [%s] with settings [%s]. Invoked from node [%s].", nodeId, settings, currentHostId);
    }

    if (nodeId.equalsIgnoreCase(currentHostId)) {
      reinitializeFTS(settings);
    } else if (searchClusterAdmin.isNodeOffline(ftsNode)) {
      oLog.infoForced("%s an offline node [%s].", settings.isData() ? "Adding" : "Removing", nodeId);
      String directory = null;
      if(settings.isData()) {
        // An offline node cannot be promoted; this throws after the log line but before any table
        // change.
        throw new IllegalArgumentException(String.format(MSG_ADD_OFFLINE_NODE, ftsNode.getSysNodeID()));
      }
      // directory is always null at this point, so demotion clears the stored index directory.
      ftsNode.setIndexDirectory(directory);
      getFTSNodesDAO().updateIndexerDetails(ftsNode, thread);

      // Cluster counts are adjusted only while search is ready: replicas are recomputed and the
      // master-eligible count is lowered by one.
      if (searchManager.isReady()) {
        updateNumOfReplicas(thread);
        searchClusterAdmin.updateCountOfMasterEligibleNodes(-1, thread);
      }
    } else {
      try {
        thread.getDatabase().addToUpdatesCache("RRFTS", "", "", buildPulseParameters(nodeId, settings), false, true);
      }
      catch (DatabaseException dbe) {
        oLog.error(dbe,
                "Failed to submit pulse request to re-initialize full text search on node [%s]. Please contact your system administrator.", nodeId);
      }
    }
  }

  /**
   * Node identity comes from pxSystemNodeID on the pxProcess page; _initializeFTS reads the host
   * name, pxSystemNode, separately.
   */
  private String getCurrentHostId(PRThread thread) {
    ClipboardPage processPage = thread.getPage("pxProcess");
    return processPage.getString("pxSystemNodeID");
  }

  /**
   * Builds the pipe-separated pulse payload, whose action is always reinit. For example, nodeId
   * 'n1', data true and directory '/idx' give 'action=reinit|nodeId=n1|data=true|indexDir=/idx'; a
   * null or empty directory leaves out the last field.
   */
  private String buildPulseParameters(String nodeId, NodeSettings settings) {
    StringBuilder sb = new StringBuilder();

    sb.append("action=").append("reinit").append("|")
            .append("nodeId=").append(nodeId).append("|")
            .append("data=").append(settings.isData());

    String indexDir = settings.getIndexDirectory();

    if (indexDir != null && !indexDir.isEmpty()) {
      sb.append("|").append("indexDir=").append(settings.getIndexDirectory());
    }

    return sb.toString();
  }

  /**
   * Update a node with settings.
   *  @param nodeId None-null string. It should be a valid node Id. Otherwise, IllegalArgumentException is thrown.
   * @param settings None-null node settings.
   */
  @Override
  public void configureNode(String nodeId, NodeSettings settings) {
    if (oLogCallStack.isDebugEnabled()) {
      oLogCallStack.debug("CallStack: PegaSearchProvider.configureNode(nodeId = '%s', settings) called", nodeId);
    }

    PRThread thread = getPRThread();
    Set<FTSNode> nodes = getFTSNodesDAO().getNodes(thread);

    if (ftsSettings.isOnCloud()) {
      throw new PRRuntimeException("Cannot add/remove search nodes using this API while on cloud");
    }

    // Wraps the single node in a one-entry map, so it goes through the same validation and apply
    // path as configureNodes but without demoting other index nodes.
    Map<String, NodeSettings> entries = new HashMap<>();
    entries.put(nodeId, settings);

    // validating the given nodeId passed
    validateNodes(entries, nodes);

    configureNodesWithSettings(entries, nodes, thread);
  }

  /**
   * Return the FTSNode with the NodeId
   * @param nodes
   * @param nodeId
   * @return returns the FTSNode with the matching Id or null on failure
   */
  private FTSNode getNode(Set<FTSNode> nodes, String nodeId) {
    // Returns the first node whose system node ID equals nodeId ignoring case, or null. A null
    // nodeId matches nothing, because equalsIgnoreCase returns false for null.
    for(FTSNode n : nodes) {
      if(n.getSysNodeID().equalsIgnoreCase(nodeId)) {
        return n;
      }
    }
    return null;
  }

  /**
   * Rejects the whole map on the first unknown ID or null settings, before any node is changed;
   * the map's iteration order decides which error is reported.
   */
  private void validateNodes(Map<String, NodeSettings> entries, Set<FTSNode> nodes) {
    for (Map.Entry<String, NodeSettings> entry : entries.entrySet()) {
      if (!containsNode(nodes, entry.getKey())) {
        throw new IllegalArgumentException("Invalid search index host node ID: " + entry.getKey());
      }
      if (entry.getValue() == null) {
        throw new IllegalArgumentException("No settings specified for node id: " + entry.getKey());
      }
    }
  }

  private boolean containsNode(Set<FTSNode> nodes, String nodeId) {
    return getNode(nodes, nodeId) != null;
  }

  private boolean containsNode(Map<String, NodeSettings> entries, String nodeId) {
    return getNode(entries, nodeId) != null;
  }

  /**
   * Linear lookup over the map keys, ignoring case, so 'NODE1' in the map matches node 'node1'.
   */
  private Map.Entry<String, NodeSettings> getNode(Map<String, NodeSettings> entries, String nodeId) {
    for (Map.Entry<String, NodeSettings> entry : entries.entrySet()) {
      if (entry.getKey().equalsIgnoreCase(nodeId)) {
        return entry;
      }
    }

    return null;
  }

  /**
   * @return FTSNodesDAO instance.
   */
  public FTSNodesDAO getFTSNodesDAO() {
    // The DAOs come from their static accessors on each call rather than being injected.
    return FTSNodesDAO.get();
  }

  public LogClusterTableDAO getLogClusterTableDAO() {
    return LogClusterTableDAO.get();
  }

  public DataAdminProductDAO getDataAdminProductDAO() {
    return DataAdminProductDAO.get();
  }

  /**
   * Package-level wrapper over IndexDirectoryUtils; the bootstrap logic reads the explicit
   * directory only through this method.
   */
  String getExplicitIndexDirectory() {
    return IndexDirectoryUtils.getExplicitIndexDirectory();
  }

  /**
   * Only logs whether the directory already holds content; null or empty paths are skipped.
   */
  private void checkIndexDirectoryEmptiness(String indexDirectory) {
    if (Strings.isNullOrEmpty(indexDirectory)) {
      return;
    }

    if (IndexDirectoryUtils.isDirectoryEmpty(indexDirectory)) {
      oLog.infoForced("FTS: index directory '%s' is empty (this is a fresh directory)", indexDirectory);
    } else {
      oLog.infoForced("FTS: index directory '%s' is not empty", indexDirectory);
    }
  }

}
