/*
 * Routes one changed clipboard page to the full-text index. A page flagged
 * pxSkipIncrementalIndexing is ignored. When the node is running and the queue processor is
 * enabled, an entry goes to the pyFTSIncrementalIndexer queue processor. Otherwise the page is
 * written straight to the index through BulkIndexUpdateAPI when canAvoidIncrementalIndexingQueue
 * allows it, or else queued as a lightweight entry for the FTSIncrementalIndexer agent. A failed
 * direct write is re-queued for that agent. All collaborators arrive through the constructor, and
 * the class keeps no other state.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.context.PegaNode;
import com.lanritec.pegarules.priv.search.nextgen.BulkIndexUpdateAPI;
import com.lanritec.pegarules.priv.search.nextgen.IndexDetails;
import com.lanritec.pegarules.priv.search.nextgen.IndexType;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.EnqueueOperationBuilder;
import com.lanritec.pegarules.pub.context.EnqueueOperationConfig;
import com.lanritec.pegarules.pub.context.PRQueueException;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.QueueProcessorLockConfiguration;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.session.external.PRSessionProviderForModules;
import com.lanritec.pegarules.session.external.async.agent.IQueueManager;
import com.lanritec.pegarules.session.external.mgmt.IPRNode;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.pegasearch.internal.IndexHelper;
import com.lanritec.platform.pegasearch.searchmanager.internal.SearchNodeStatus;
import com.lanritec.platform.search.searchmanager.SearchConfig;

public class  IncrementalIndexWriter
{

    /**
     * version 
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * the log helper instance.
	 */
	private static final LogHelper oLog = new LogHelper(IncrementalIndexWriter.class);
	
	/** This property is used to conditionally disable incremental indexing */
	private static final String PXSKIPINCREMENTALINDEXING = "pxSkipIncrementalIndexing";
	/**
	 * The collaborators are assigned only in the constructor and none are checked for null.
	 */
	private FTSSettings ftsSettings;
	private SearchNodeStatus searchStatus;
	private SearchConfig searchConfig;
	private FTSDataModelCacheImpl dataCache;
	private BulkIndexUpdateAPI bulkIndexer;
	private PRSessionProviderForModules sessionProvider;
	private IndexHelper indexHelper;
	
	public IncrementalIndexWriter( SearchNodeStatus searchStatus, SearchConfig searchConfig, FTSSettings ftsSettings,
			FTSDataModelCacheImpl dataCache, BulkIndexUpdateAPI aBulkIndexer, PRSessionProviderForModules sessionProvider,
			IndexHelper indexHelper)
	{
		this.searchStatus = searchStatus;
		this.ftsSettings = ftsSettings;
		this.searchConfig = searchConfig;
		this.dataCache = dataCache;
		this.bulkIndexer = aBulkIndexer;
		this.sessionProvider = sessionProvider;
		this.indexHelper = indexHelper;
	}
	
	/**
	 * aIsDelete chooses removal over addition, and finalWorkKey identifies the instance in
	 * whichever queue entry is written. tenantID may be null; pzTenantId is set only when it is
	 * present.
	 */
	public void performIncrementalIndexUpdate(ClipboardPage aPage, boolean aIsDelete, IndexType indexType, String finalWorkKey, 
			String finalClassName, String tenantID, boolean aPerformBulkIncrementalIndexing, PRThread thread) throws DatabaseException
	{

		// see if indexing has been explicitly turned off for the object being added
		if (aPage.getBoolean(PXSKIPINCREMENTALINDEXING))
		{
			// The guard keeps the page from being turned into XML unless debug logging is on.
			if (oLog.isDebugEnabled())	
			{
				oLog.debug("Skipping incremental indexing for object : " + aPage.getXML());

			}
			return;
		}
		
		// The queue processor route takes priority over both the direct write and the agent queue;
		// if the node is not running, the method falls through to those.
		if (isEngineStarted() && ftsSettings.isQueueProcessorEnabled()) 
		{
			addToQueueProcessor(aIsDelete, finalWorkKey, finalClassName, tenantID, thread);
			return;
		}

		if (canAvoidIncrementalIndexingQueue(indexType, finalClassName, tenantID, aPerformBulkIncrementalIndexing))
		{
			// Index details are resolved before the try block, so a failure here propagates
			// instead of triggering the re-queue fallback.
			IndexDetails indexDetails = indexHelper.getIndexDetails(finalClassName);
			try
			{
				if (aIsDelete)
					bulkIndexer.deleteFromIndex(aPage, indexDetails);
				else
					bulkIndexer.addToIndex(aPage, indexDetails);
			}
			catch (Exception e)
			{
				oLog.warn("Re-adding the instance[%s] back to the queue as immediate indexing failed: Reason:[%s];",
						new Object[] { finalWorkKey, e.getMessage() });
				// updateIndexByActivity logs its own enqueue errors rather than throwing, so a
				// failed direct write does not escape this method.
				updateIndexByActivity(finalClassName, finalWorkKey, tenantID, aIsDelete, thread);
			}

		}
		else
		{
			// A DatabaseException from enqueueing propagates to the caller.
			queueToIncrementalIndexer(aIsDelete, finalWorkKey, finalClassName, tenantID, thread);
		}
	}
	
	private boolean isEngineStarted() {
		// A missing node container counts as not started, which keeps the queue processor route
		// off.
		IPRNode node = (IPRNode) sessionProvider.getNodeContainer();
		return node != null && node.getRunState() == PegaNode.RunState.running;
	}
	
	private void addToQueueProcessor(boolean aIsDelete, String workKey, String className, String tenantID, PRThread thread) {
		oLog.debug("Using  queue processor for incremental indexer");
        // This entry carries the work key in .pzInsKey, whereas agent queue entries carry it in
        // .pxWorkKey.
        ClipboardPage queuePage = thread.createPage("System-Queue-FTSIncrementalIndexer", "");
        queuePage.putString(".pxWorkClass", className);
        if (tenantID != null)
            queuePage.putString("pzTenantId", tenantID);
        queuePage.putString(".pxIsDelete", Boolean.toString(aIsDelete));
        queuePage.putString(".pyItemStatus", "Scheduled");
        queuePage.putString(".pzInsKey", workKey);
        // The enqueue config combines the no-lock configuration, a snapshot and an immediate
        // write.
        EnqueueOperationConfig config = new EnqueueOperationBuilder().withLockConfiguration(QueueProcessorLockConfiguration.getConfigForNoLock()).withSnapshot().writeNow().build();
        try {
            thread.getDedicatedQueueProcessor("pyFTSIncrementalIndexer").enqueue(queuePage, config);
        } catch (PRQueueException e) {
            // Enqueue failure is only logged, and the caller has already returned, so this update
            // is not written anywhere else.
            oLog.error("Caught exception while adding incremenal indexing entry to the queue processor", e);
        }
	}
	
	/**
	 * Builds the same agent queue entry as queueToIncrementalIndexer, field by field, but uses the
	 * single-argument enqueueLightWeight and logs any exception instead of throwing it.
	 */
	private void updateIndexByActivity(String className, String workKey, String tenantID, boolean aIsDelete, PRThread thread)
	{
		ClipboardPage queuePage = thread.createPage("System-Queue-FTSIncrementalIndexer", "");
		queuePage.putString(".pxWorkClass", className);
		if (tenantID != null)
			queuePage.putString("pzTenantId", tenantID);
		queuePage.putString(".pxIsDelete", String.valueOf(aIsDelete));
		queuePage.putString(".pyItemStatus", "Scheduled");
		queuePage.putString(".pyAgentName",   "Pega-SearchEngine:FTSIncrementalIndexer");
		queuePage.putString(".pxWorkKey", workKey );
		try
		{
			thread.getQueueManager().enqueueLightWeight(queuePage);
		}
		catch (Exception de)
		{
			oLog.error("Unable to add instance of class " + className + " with pzInsKey " + workKey + " to queue", de);
		}
	}
	
	/**
	 * Checks run in order, and the first failing one sends the update to the queue. For example,
	 * with immediate indexing disabled, bulk indexing enabled and a bulk request made, the first
	 * check passes and the later ones decide.
	 */
	private boolean canAvoidIncrementalIndexingQueue(IndexType indexType, String className, String tenantID, boolean aPerformBulkIncrementalIndexing)
	{
		// immediate incremental indexing is disabled and bulk incremental indexing is disabled or not requested
		if (searchConfig.getDisableImmediateIncrementalIndexing() &&
				(searchConfig.getDisableBulkIncrementalIndexing() || !aPerformBulkIncrementalIndexing))
		{
			return false;
		}
		else if (indexType == null || ! searchStatus.isFTSNodeInitializedImmediate()) 
		{
			return false;
		}
		else if (dataCache.shouldDataModelBeLoaded(className, tenantID, ThreadContainer.get(), ftsSettings.useDataInstances()))
		{
			return false;
		}
		else if (IndexType.WORK == indexType && ftsSettings.isAttachmentIndexingEnabled())
		{
			return false;
		}
		return true;
	}
	
	private void queueToIncrementalIndexer(boolean aIsDelete, String workKey, String className, String tenantID,
			PRThread thread) throws DatabaseException
	{
		oLog.debug("Using  queue for incremental indexer");
		ClipboardPage queuePage = thread.createPage("System-Queue-FTSIncrementalIndexer", "");
		queuePage.putString(".pxWorkClass", className);
		populateCommonQueueMetaData(queuePage, workKey, aIsDelete, "Pega-SearchEngine:FTSIncrementalIndexer", tenantID);
		
		// The cast to IQueueManager is needed to reach the three-argument enqueueLightWeight
		// overload.
		IQueueManager iqm = (IQueueManager)thread.getQueueManager();
		iqm.enqueueLightWeight(queuePage,false,false);
	}
	
	/**
     * Fills the queue entry fields shared by incremental indexer queue items; the work key is stored in .pxWorkKey.
     */
    private void populateCommonQueueMetaData(ClipboardPage queuePage, String aWorkKey, boolean aIsDelete, String agentName, String tenantID)
    {
        // Propagate the tenantID to the queue entry
        if (tenantID != null)
            queuePage.putString("pzTenantId", tenantID);
        // The delete flag is stored as the string "true" or "false", and every entry starts in the
        // Scheduled status.
        queuePage.putString(".pxIsDelete", Boolean.toString(aIsDelete));
        queuePage.putString(".pyItemStatus", "Scheduled");
        queuePage.putString(".pyAgentName", agentName);
        queuePage.putString(".pxWorkKey", aWorkKey);
    }
}
