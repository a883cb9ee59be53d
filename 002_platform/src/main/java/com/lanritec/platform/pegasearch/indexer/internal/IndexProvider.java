/*
 * In its constructor, registers the four activities the search indexer runs by name and binds
 * three of them to queue processors; afterwards it builds each index type's indexer lazily from
 * injected providers. The batch activity takes its index type from the this_reference parameter.
 * The three queue activities read the queued page out of the message's pzContent and pick the
 * indexer from its .indexType, or, for the incremental one, from the index details of the page's
 * class.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.pegarules.priv.search.nextgen.IndexDetails;
import com.lanritec.pegarules.priv.search.nextgen.IndexType;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorConfig;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorRegistrar;
import com.lanritec.platform.pegasearch.clustermanager.internal.SearchClusterAdminInternal;
import com.lanritec.platform.pegasearch.indexer.IndexEntry;
import com.lanritec.platform.pegasearch.indexadmin.PegaIndexAdmin;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.pegasearch.internal.IndexHelper;
import com.lanritec.platform.pegasearch.searcher.PegaSearcher;
import com.lanritec.platform.search.indexer.BulkIndexProvider;
import com.lanritec.platform.search.indexer.IndexExecutor;
import com.lanritec.platform.search.indexmanager.IndexAdmin;
import com.lanritec.stubs.engine.ActivityRegistry;
import com.lanritec.stubs.engine.EngineThread;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Hands out the node's indexer of each index type (one PegaIndexerImpl each, made on first use). It supplies
 * the rules the batch indexer runs by name: its batch activity (pzFTSBatchIndexingCoordinator) and the
 * activities of its two queue processors, pyBatchIndexClassesProcessor (a class whose keys are read) and
 * pyBatchIndexProcessor (keys to index), and of the incremental indexer's queue processor, pyFTSIncrementalIndexer
 * (an instance saved or deleted), which it registers with the node's queue processors.
 */
@Singleton
public class IndexProvider
{
    /**
     * The queue processor configs below refer to these constants, so a renamed activity stays
     * consistent between its registration and its queue.
     */
    static final String BATCH_ACTIVITY = "pzFTSBatchIndexingCoordinator";
    static final String CLASS_QUEUE_ACTIVITY = "pzFTSBatchIndexClasses";
    static final String INDEX_QUEUE_ACTIVITY = "pzFTSBatchIndexKeys";
    static final String INCREMENTAL_QUEUE_ACTIVITY = "pzFTSIncrementalIndexer";

    /**
     * EnumMap is not thread-safe on its own, and the synchronized getIndexerInstance is its only
     * access.
     */
    private final Map<IndexType, PegaIndexerImpl> indexers = new EnumMap<>(IndexType.class);
    /**
     * Providers are not called here, so no indexer dependency is resolved until an indexer is
     * first built.
     */
    private final Provider<IndexExecutorDBHelper> dbHelper;
    private final Provider<IndexAdmin> indexAdmin;
    private final Provider<IndexExecutorClusterHelper> clusterHelper;
    private final Provider<FTSSettings> ftsSettings;
    private final Provider<IndexExecutor> indexExecutor;
    private final Provider<SearchClusterAdminInternal> searchClusterAdmin;
    private final Provider<PegaSearcher> pegaSearcher;
    private final Provider<BulkIndexProvider> bulkIndexProvider;
    private final Provider<FTSDataModelCacheImpl> dataCache;
    private final Provider<PegaIndexAdmin> pegaIndexAdmin;
    private final Provider<IndexHelper> indexHelper;
    private final Provider<IndexStateValidator> indexStateValidator;
    private final Provider<IndexMetadataCache> indexMetadataCache;

    @Inject
    IndexProvider(Provider<IndexExecutorDBHelper> dbHelper, Provider<IndexAdmin> indexAdmin, Provider<IndexExecutorClusterHelper> clusterHelper,
            Provider<FTSSettings> ftsSettings, Provider<IndexExecutor> indexExecutor, Provider<SearchClusterAdminInternal> searchClusterAdmin,
            Provider<PegaSearcher> pegaSearcher, Provider<BulkIndexProvider> bulkIndexProvider, Provider<FTSDataModelCacheImpl> dataCache,
            Provider<PegaIndexAdmin> pegaIndexAdmin, Provider<IndexHelper> indexHelper, Provider<IndexStateValidator> indexStateValidator,
            Provider<IndexMetadataCache> indexMetadataCache, QueueProcessorRegistrar queueProcessors)
    {
        this.dbHelper = dbHelper;
        this.indexAdmin = indexAdmin;
        this.clusterHelper = clusterHelper;
        this.ftsSettings = ftsSettings;
        this.indexExecutor = indexExecutor;
        this.searchClusterAdmin = searchClusterAdmin;
        this.pegaSearcher = pegaSearcher;
        this.bulkIndexProvider = bulkIndexProvider;
        this.dataCache = dataCache;
        this.pegaIndexAdmin = pegaIndexAdmin;
        this.indexHelper = indexHelper;
        this.indexStateValidator = indexStateValidator;
        this.indexMetadataCache = indexMetadataCache;

        // The cast throws ClassCastException, aborting construction, unless the current thread
        // context is an EngineThread.
        ActivityRegistry activities = ((EngineThread) ThreadContainer.get()).getActivities();
        activities.register(BATCH_ACTIVITY, (thread, page, params) -> {
            getIndexerInstance(IndexType.enumOf(params.getString("this_reference")))._buildIndex(params);
            return "batch indexing " + params.getString("invocation_type");
        });
        // A queue processor's activity runs on the message, whose pzContent is the page that was queued.
        activities.register(CLASS_QUEUE_ACTIVITY, (thread, message, params) -> {
            ClipboardPage page = message.getProperty("pzContent").getPageValue();
            // IndexMessageHelper writes .indexType as the indexer type's asString() value, which
            // IndexType.enumOf turns back into the type here.
            getIndexerInstance(IndexType.enumOf(page.getString(".indexType"))).processClassForReindexing(page);
            // The class queue's dummy-document and poison messages carry no pyInstanceClassName,
            // so it is read with getStringIfPresent for the status text.
            return "class " + page.getStringIfPresent("pyInstanceClassName") + " (" + page.getString("pyItemType") + ")";
        });
        activities.register(INDEX_QUEUE_ACTIVITY, (thread, message, params) -> {
            ClipboardPage page = message.getProperty("pzContent").getPageValue();
            getIndexerInstance(IndexType.enumOf(page.getString(".indexType"))).performWorkerTask(page);
            // The dummy-document and poison messages of the keys' queue carry no pyInstanceClass
            // either, hence getStringIfPresent.
            return "keys of " + page.getStringIfPresent("pyInstanceClass") + " (" + page.getString("pyItemType") + ")";
        });
        activities.register(INCREMENTAL_QUEUE_ACTIVITY, (thread, message, params) -> {
            ClipboardPage page = message.getProperty("pzContent").getPageValue();
            String className = page.getString("pxWorkClass");
            IndexDetails details = indexHelper.get().getIndexDetails(className);
            // A class with no index details is not an error: the message is consumed and only a
            // status text is returned.
            if (details == null) {
                return "class " + className + " is not indexed";
            }
            String tenantId = page.getStringIfPresent("pzTenantId");
            // The same tenant id, possibly null, is passed twice to the entry;
            // Boolean.parseBoolean gives false for null or for anything but "true" in any case, so
            // such a message becomes an update rather than a delete.
            getIndexerInstance(details.getIndexType()).updateIndex(details, Collections.singleton(new IndexEntry(page.getString("pzInsKey"),
                    tenantId, className, tenantId, Boolean.parseBoolean(page.getString("pxIsDelete")))));
            return "instance " + page.getString("pzInsKey") + (Boolean.parseBoolean(page.getString("pxIsDelete")) ? " deleted" : " indexed");
        });
        // These queue names match the ones IndexMessageHelper documents: class messages go to
        // pyBatchIndexClassesProcessor, messages of keys to pyBatchIndexProcessor.
        queueProcessors.register("pyBatchIndexClassesProcessor", new QueueProcessorConfig(CLASS_QUEUE_ACTIVITY, null, false));
        queueProcessors.register("pyBatchIndexProcessor", new QueueProcessorConfig(INDEX_QUEUE_ACTIVITY, null, false));
        queueProcessors.register("pyFTSIncrementalIndexer", new QueueProcessorConfig(INCREMENTAL_QUEUE_ACTIVITY, null, false));
    }

    /** The indexer of the index type. */
    public synchronized PegaIndexerImpl getIndexerInstance(IndexType type)
    {
        // computeIfAbsent under the method's lock builds at most one PegaIndexerImpl per type;
        // every later call returns the cached one.
        return indexers.computeIfAbsent(type, t -> {
            // This single validator is shared by the incremental indexer and the PegaIndexerImpl;
            // every other dependency is fetched from its provider at each use, so the provider's
            // scope decides whether those share an instance.
            IndexStateValidator validator = indexStateValidator.get();
            BatchIndexer batch = new BatchIndexer(dbHelper.get(), indexAdmin.get(), clusterHelper.get(), ftsSettings.get(), indexExecutor.get(),
                    searchClusterAdmin.get(), pegaSearcher.get(), bulkIndexProvider.get(), dataCache.get(), pegaIndexAdmin.get(), indexHelper.get());
            IncrementalIndexer incremental = new IncrementalIndexer(bulkIndexProvider.get(), indexExecutor.get(), indexAdmin.get(), validator,
                    dbHelper.get(), pegaSearcher.get(), ftsSettings.get(), dataCache.get());
            return new PegaIndexerImpl(t, batch, incremental, validator, indexMetadataCache.get(), dataCache.get(), indexAdmin.get(), dbHelper.get());
        });
    }
}
