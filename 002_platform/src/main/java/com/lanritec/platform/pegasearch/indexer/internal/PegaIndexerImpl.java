/*
 * Serves one index type's indexing requests by resolving which index a request names and handing
 * the work to the batch or incremental indexer. Each public request first turns its IndexDetails
 * into an IndexDetailsHelper. The base class comes from the metadata cache or, for dedicated
 * indexes, from the data model's classes; queue messages carry that data themselves. Build and
 * sync requests all end in BatchIndexer.buildIndex with a driver parameter page, and the queue
 * workers reach the same BatchIndexer through processClassForReindexing and performWorkerTask. The
 * volatile stopped flag, set by start and stop, is passed to the incremental indexer and the state
 * validator on every call.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.search.nextgen.IndexDetails;
import com.lanritec.pegarules.priv.search.nextgen.IndexMode;
import com.lanritec.pegarules.priv.search.nextgen.IndexStatus;
import com.lanritec.pegarules.priv.search.nextgen.IndexType;
import com.lanritec.pegarules.priv.search.nextgen.QueueProvider;
import com.lanritec.pegarules.priv.search.nextgen.RequestStatus;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.platform.pegasearch.indexer.IndexEntry;
import com.lanritec.platform.pegasearch.internal.dao.LogClusterTableDAO;
import com.lanritec.platform.search.indexer.IndexContent;
import com.lanritec.platform.search.indexmanager.IndexAdmin;
import com.lanritec.stubs.search.SearchIndexes;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The indexer of one index type: batch (re-)indexing through its BatchIndexer, incremental updates through its
 * IncrementalIndexer, each for the index that the request's IndexDetails name. A stopped indexer refuses
 * incremental updates. Synchronizing an index with the database rebuilds the classes asked for.
 */
public class PegaIndexerImpl implements IndexerInternal
{
    private static final LogHelper oLog = new LogHelper("PegaSearch.Indexer.AbstractIndexer");

    /**
     * A class whose instances are indexed, with the tenant they belong to (null outside multi-tenancy).
     */
    public static class InstanceType
    {
        public final String className;
        public final String tenantId;

        /** A class outside multi-tenancy. */
        public InstanceType(String className)
        {
            this(className, null);
        }

        public InstanceType(String className, String tenantId)
        {
            this.className = className;
            this.tenantId = tenantId;
        }
    }

    private final IndexType indexType;
    private final BatchIndexer batchIndexer;
    private final IncrementalIndexer incrementalIndexer;
    private final IndexStateValidator indexStateValidator;
    private final IndexMetadataCache indexMetadataCache;
    private final FTSDataModelCacheImpl dataCache;
    private final IndexAdmin indexAdmin;
    private final IndexExecutorDBHelper dbHelper;
    /**
     * Read by request threads while start and stop may run on others; volatile makes each call see
     * the latest value.
     */
    private volatile boolean stopped;

    PegaIndexerImpl(IndexType indexType, BatchIndexer batchIndexer, IncrementalIndexer incrementalIndexer, IndexStateValidator indexStateValidator,
            IndexMetadataCache indexMetadataCache, FTSDataModelCacheImpl dataCache, IndexAdmin indexAdmin, IndexExecutorDBHelper dbHelper)
    {
        this.dbHelper = dbHelper;
        this.indexType = indexType;
        this.batchIndexer = batchIndexer;
        this.incrementalIndexer = incrementalIndexer;
        this.indexStateValidator = indexStateValidator;
        this.indexMetadataCache = indexMetadataCache;
        this.dataCache = dataCache;
        this.indexAdmin = indexAdmin;
    }

    /** The index the details name: its base class is the OOTB index's, or the class whose settings name the dedicated index. */
    IndexDetailsHelper getIndexDetailsHelper(IndexDetails indexDetails)
    {
        String indexName = indexDetails.getIndexName();
        String baseClassName = indexMetadataCache.getBaseClassName(indexName);
        // A dedicated index, or one whose name the metadata cache does not know, is matched by
        // scanning the classes that have a dedicated index. The match is a model page whose
        // pyIndexName equals the name in any letter case, and the first match wins. With no match,
        // the cache's answer, possibly null, stays as the base class.
        if (indexDetails.isDedicatedIndex() || baseClassName == null)
        {
            for (String className : dataCache.getClassesHavingDedicatedIndex())
            {
                ClipboardPage model = dataCache.get(className, null, ThreadContainer.get(), true).getModelPage();
                if (model != null && indexName.equalsIgnoreCase(model.getString("pyIndexName")))
                {
                    baseClassName = className;
                    break;
                }
            }
        }
        // Details without a type of their own fall back to this indexer's type.
        IndexType type = indexDetails.getIndexType() == null ? indexType : indexDetails.getIndexType();
        return new IndexDetailsHelper(type, indexName, baseClassName, indexDetails.isDedicatedIndex());
    }

    /** The index a batch queue message names. */
    private IndexDetailsHelper getIndexDetailsHelper(ClipboardPage message)
    {
        // Only the text "true", in any letter case, makes the message's index dedicated; a missing
        // value gives false.
        return new IndexDetailsHelper(indexType, message.getString("pyIndexName"), message.getString("pyBaseClassName"),
                Boolean.parseBoolean(message.getString("pyIsDedicatedIndex")));
    }

    @Override
    public void buildIndex(IndexDetails indexDetails, boolean async)
    {
        // The shorter overloads index all classes, with full-text indexing on.
        buildIndex(indexDetails, async, IndexMode.ALL, null, true);
    }

    @Override
    public void buildIndex(IndexDetails indexDetails, boolean async, IndexMode mode, List<String> classes)
    {
        buildIndex(indexDetails, async, mode, classes, true);
    }

    /** The batch request: the driver's parameters (mode, classes, index) handed to the BatchIndexer. */
    @Override
    public void buildIndex(IndexDetails indexDetails, boolean async, IndexMode mode, List<String> classes, boolean fullTextIndexing)
    {
        IndexDetailsHelper helper = getIndexDetailsHelper(indexDetails);
        ParameterPage params = new ParameterPage();
        params.put("invocation_type", "driver");
        params.put("indexing_mode", (Object) mode);
        params.put("indexing_classes", (Object) classes);
        // The driver page carries both the type of the named index and this indexer's own type,
        // which differ when the details give a type of their own.
        params.put("index_type", helper.getIndexerType().asString());
        params.put("this_reference", indexType.asString());
        params.put("indexdetails_helper", (Object) helper);
        batchIndexer.buildIndex(async, mode, classes, params);
    }

    @Override
    public void _buildIndex(ParameterPage paramPage)
    {
        batchIndexer._buildIndex(paramPage);
    }

    @Override
    public void _syncIndex(ParameterPage paramPage)
    {
        // A sync runs the same batch build as _buildIndex.
        batchIndexer._buildIndex(paramPage);
    }

    @Override
    public void syncIndex(IndexDetails indexDetails, boolean async)
    {
        // Syncing rebuilds the chosen classes (all of them here) through buildIndex; the
        // three-argument form below always runs synchronously.
        buildIndex(indexDetails, async, IndexMode.ALL, null);
    }

    @Override
    public void syncIndex(IndexDetails indexDetails, boolean async, IndexMode mode, List<String> classes)
    {
        buildIndex(indexDetails, async, mode, classes);
    }

    @Override
    public void syncIndex(IndexDetails indexDetails, IndexMode mode, List<String> classes)
    {
        buildIndex(indexDetails, false, mode, classes);
    }

    @Override
    public void cancel(IndexDetails indexDetails, boolean isSync)
    {
        // Cancels locally only: no remote cancel job is triggered.
        cancel(indexDetails, false, isSync);
    }

    /**
     * Cancels the index's batch request while one runs: its driver is ready or running, or its queued work is in
     * progress (the index log's record of the request is open); there is nothing to cancel otherwise.
     */
    @Override
    public void cancel(IndexDetails indexDetails, boolean triggerRemoteCancelJob, boolean isSync)
    {
        RequestStatus.State state = batchIndexer.batchStatus.getState();
        // The log table is queried only when the driver is neither READY nor RUNNING, because ||
        // stops at the first true operand.
        boolean running = state == RequestStatus.State.READY || state == RequestStatus.State.RUNNING || !LogClusterTableDAO.get()
                .getIndexingInProgressEntriesForType(ThreadContainer.get(), indexDetails.getIndexName(), dbHelper.getDataProvider(), false).isEmpty();
        if (running)
        {
            batchIndexer.cancel(triggerRemoteCancelJob, getIndexDetailsHelper(indexDetails));
        }
    }

    @Override
    public void waitTillCompletion() throws InterruptedException
    {
        // Waits for the batch work first, then for the incremental work, one after the other.
        batchIndexer.waitTillCompletion();
        incrementalIndexer.waitTillCompletion();
    }

    @Override
    public void waitTillCompletion(boolean allowWaitTimeOut) throws InterruptedException
    {
        batchIndexer.waitTillCompletion(allowWaitTimeOut);
        incrementalIndexer.waitTillCompletion(allowWaitTimeOut);
    }

    @Override
    public RequestStatus getRequestStatus()
    {
        return batchIndexer.getRequestStatus();
    }

    @Override
    public RequestStatus getSyncRequestStatus()
    {
        // Sync and build share the batch indexer, so both report the same status.
        return batchIndexer.getRequestStatus();
    }

    /** GREEN for an index that exists (RED otherwise), with the size of its files in KB. */
    @Override
    public IndexStatus getIndexStatus(IndexDetails indexDetails)
    {
        String indexName = indexDetails.getIndexName().toLowerCase();
        if (!indexAdmin.indexExists(indexName))
        {
            return new IndexStatus(IndexStatus.State.RED, 0);
        }
        // The index directory's size in bytes divided by 1024.0 gives KB: 2048 bytes report 2.0.
        // An index the admin does not find is RED with size 0.
        return new IndexStatus(IndexStatus.State.GREEN, IndexExecutorClusterHelper.sizeOf(SearchIndexes.get().getDirectory().resolve(indexName)) / 1024.0);
    }

    @Override
    public void updateIndex(IndexDetails indexDetails, ClipboardPage pageToIndex)
    {
        updateIndex(indexDetails, pageToIndex, false);
    }

    @Override
    public void updateIndex(IndexDetails indexDetails, ClipboardPage pageToIndex, boolean isDelete)
    {
        // The stopped flag goes to the incremental indexer, which decides what a stopped indexer
        // does with the page.
        incrementalIndexer.updateIndex(pageToIndex, stopped, isDelete, getIndexDetailsHelper(indexDetails));
    }

    @Override
    public void updateIndex(IndexDetails indexDetails, Set<IndexEntry> entries)
    {
        IndexDetailsHelper helper = getIndexDetailsHelper(indexDetails);
        // The cluster state is checked on the local node before the entries are indexed, and the
        // check is given the stopped flag too.
        indexStateValidator.validateClusterState(true, stopped, helper);
        incrementalIndexer.updateIndex(entries, false, helper);
    }

    @Override
    public List<IndexContent> getIndexContent(IndexDetails indexDetails, ClipboardPage aPageToIndex, boolean aIsDelete, boolean aIsUpdate,
            Map<String, Object> indexMetaDataMap)
    {
        // Builds the index requests without applying them, which is how PegaBulkIndexer gets the
        // contents it queues. The callee takes the delete flag, the stopped flag and the helper
        // before the update flag.
        return incrementalIndexer.getIndexContent(aPageToIndex, aIsDelete, stopped, getIndexDetailsHelper(indexDetails), aIsUpdate, indexMetaDataMap);
    }

    @Override
    public void validateClusterState(boolean queryLocalNode, IndexDetails indexDetails)
    {
        indexStateValidator.validateClusterState(queryLocalNode, stopped, getIndexDetailsHelper(indexDetails));
    }

    @Override
    public void start()
    {
        stopped = false;
    }

    @Override
    public void stop()
    {
        stopped = true;
    }

    /** The class queue's message (pyBatchIndexClassesProcessor): the class's keys become messages of the key queue. */
    void processClassForReindexing(ClipboardPage message)
    {
        // The index comes from the message's own fields rather than from IndexDetails. Its
        // pzTrackId goes to the IndexMessageHelper used while the class is processed.
        batchIndexer.processClassForReindexing(message, getIndexDetailsHelper(message), QueueProvider.getInstance(),
                new IndexMessageHelper(message.getString("pzTrackId")));
    }

    /** The key queue's message (pyBatchIndexProcessor): its instances are indexed. */
    void performWorkerTask(ClipboardPage message)
    {
        // As in processClassForReindexing, the index is read from the message itself.
        batchIndexer.performWorkerTask(message, getIndexDetailsHelper(message));
    }
}
