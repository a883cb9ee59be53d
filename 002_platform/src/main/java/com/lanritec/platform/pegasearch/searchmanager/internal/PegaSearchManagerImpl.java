/*
 * Acts as a facade over the search subsystem: the constructor stores the injected collaborators,
 * and each method either returns one of them or forwards the call to one. FTS startup,
 * reinitialization, shutdown and node configuration go to pegaSearchProvider. Cache maintenance
 * goes to the data-model cache or the relevant-records cache. Settings come from ftsSettings, and
 * bulk indexers from bulkIndexProvider. Apart from these references, which are set once, the class
 * keeps no state of its own.
 */
package com.lanritec.platform.pegasearch.searchmanager.internal;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.search.nextgen.BulkIndexUpdateAPI;
import com.lanritec.pegarules.priv.search.nextgen.IndexHelperAPI;
import com.lanritec.pegarules.priv.search.nextgen.IndexerAgentType;
import com.lanritec.pegarules.priv.search.nextgen.NodeSettings;
import com.lanritec.pegarules.priv.search.nextgen.Options;
import com.lanritec.pegarules.priv.search.nextgen.SettingsAPI;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.search.external.CheckConflicts;
import com.lanritec.pegarules.search.external.IndexerAgent;
import com.lanritec.platform.pegasearch.indexer.PegaBulkIndexProvider;
import com.lanritec.platform.pegasearch.indexer.internal.DistributedIndexerAgent;
import com.lanritec.platform.pegasearch.indexer.internal.FTSDataModelCacheImpl;
import com.lanritec.platform.pegasearch.indexer.internal.FTSDataTagRelevantRecordsCacheImpl;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.pegasearch.searchmanager.PegaSearchManager;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class PegaSearchManagerImpl implements PegaSearchManager{

	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final LogHelper oLog = new LogHelper("PegaSearch.Searcher.PegaSearchManager");
	private IndexHelperAPI indexHelper;
	private FTSSettings ftsSettings;
	private DistributedIndexerAgent distributedIndexerAgent;
	private PegaSearchProvider pegaSearchProvider;
	private PegaBulkIndexProvider bulkIndexProvider;
	private FTSDataModelCacheImpl dataCache;
	private FTSDataTagRelevantRecordsCacheImpl relevantRecordsCache;
	private CheckConflicts checkConflicts;

    /**
     * Only stores the references, without null checks, so a missing collaborator shows up only
     * when a method that uses it is called.
     */
    @Inject
    public PegaSearchManagerImpl(IndexHelperAPI indexHelper, FTSSettings ftsSettings, PegaSearchProvider pegaSearchProvider,
									DistributedIndexerAgent distributedIndexerAgent, PegaBulkIndexProvider bulkIndexProvider, 
									FTSDataModelCacheImpl dataCache, FTSDataTagRelevantRecordsCacheImpl relevantRecordsCache, 
									CheckConflicts checkConflicts) {
		this.indexHelper = indexHelper;
		this.ftsSettings = ftsSettings;
		this.distributedIndexerAgent = distributedIndexerAgent;
		this.bulkIndexProvider = bulkIndexProvider;
		this.pegaSearchProvider = pegaSearchProvider;
		this.dataCache = dataCache;
		this.relevantRecordsCache = relevantRecordsCache;
		this.checkConflicts = checkConflicts;
    }

	@Override
	public IndexHelperAPI getIndexHelper() {
		return this.indexHelper;
	}

	@Override
	public IndexerAgent getIndexerAgent(IndexerAgentType type) {
		// Only DISTRIBUTED maps to an agent, and any other enum constant throws
		// IllegalArgumentException. A null type fails earlier, because switching on a null enum
		// throws NullPointerException.
		switch (type) {
		case DISTRIBUTED:
			return distributedIndexerAgent;
		default:
			throw new IllegalArgumentException("Invalid indexer agent type specified: " + type);
		}
	}
	
	
	@Override
	public CheckConflicts getCheckConflicts() {
		return checkConflicts;
	}

	@Override
	public void removeFromCache(PRThread thread, boolean isDelete, String className) {
		// The isDebugEnabled guard skips building the argument array and boxing the flag when
		// debug logging is off.
		if (oLog.isDebugEnabled()) {
			oLog.debug("Removing class '%s' from FTS cache (is delete = %b)", new Object[]{className, Boolean.valueOf(isDelete)});
		}
		
		dataCache.removeFromCache(thread, isDelete, className);
	}

	@Override
	public void updateRelevantCache(PRThread thread, boolean isDelete, String className) {
		if (oLog.isDebugEnabled()) {
			oLog.debug("Updating relevant record cache for class '%s' (is delete = %b)", new Object[]{className, Boolean.valueOf(isDelete)});
		}
						 
		relevantRecordsCache.updateCache(thread, isDelete, className);
	}

	@Override
	public void reloadDataModelCache() {
		if (oLog.isDebugEnabled()) {
			oLog.debug("Reloading data model cache (useDataInstances DSS flag = %b)", new Object[]{Boolean.valueOf(ftsSettings.useDataInstances())});
		}
		// The cache is rebuilt with the useDataInstances flag as it reads at the time of the call,
		// so a changed setting takes effect on the next reload.
		this.dataCache.initializeDataModelCache(ftsSettings.useDataInstances());
	}

	@Override
	public BulkIndexUpdateAPI getBulkIndexer(int size) {
		// The requested size is passed through unchanged, and the second argument is always false
		// for indexers obtained here.
		return this.bulkIndexProvider.createInstance(size, false);
	}
	
	@Override
	public SettingsAPI getSettings() {
		// Returns the same FTSSettings object this class holds, typed as SettingsAPI, so callers
		// share its state with the rest of this facade.
		return this.ftsSettings;
	}

	@Override
	public void initializeFTS() {
		pegaSearchProvider.initializeFTS();
	}

	@Override
	public void initializeFTS(boolean aIsEmbedded) {
		pegaSearchProvider.initializeFTS(aIsEmbedded);
	}

	@Override
	public void reinitializeFTS(Options aOptions) {
		pegaSearchProvider.reinitializeFTS(aOptions);
	}

	@Override
	public void reinitializeFTS(NodeSettings aSettings) {
		pegaSearchProvider.reinitializeFTS(aSettings);
	}
	
	@Override
	public void shutdownFTS() {
		pegaSearchProvider.shutdownFTS();
	}

	@Override
	public void updateNumOfReplicas(PRThread thread) {
		pegaSearchProvider.updateNumOfReplicas(thread);
	}

	@Override
	public void configureNode(String nodeId, NodeSettings settings) {
		pegaSearchProvider.configureNode(nodeId, settings);
	}

	@Override
	public void configureNodes(Map<String, NodeSettings>  entries) {
		pegaSearchProvider.configureNodes(entries);
	}

	@Override
	public void removeIndexNode(String nodeId) {
		pegaSearchProvider.removeIndexNode(nodeId);
	}

	/**
	 * The list comes straight from the data-model cache, which also serves removeFromCache and
	 * reloadDataModelCache above.
	 */
	@Override
	public List<String> getClassesHavingDedicatedIndex() {
		return dataCache.getClassesHavingDedicatedIndex();
	}
	
}
