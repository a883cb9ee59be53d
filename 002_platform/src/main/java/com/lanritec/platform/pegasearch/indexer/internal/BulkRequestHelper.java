package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.search.indexer.BulkIndexer;
import com.lanritec.platform.search.indexer.CountStats;
import com.lanritec.platform.search.indexer.IndexContent;
import com.lanritec.platform.search.indexer.IndexResponse;

import org.json.simple.JSONObject;

/**
 * Adds a batch worker's documents to its bulk and counts what each bulk sent.
 */
class BulkRequestHelper
{
    private final PRThread thread;
    private final FTSSettings ftsSettings;
    private final FTSDataModelCacheImpl dataCache;

    BulkRequestHelper(PRThread thread, FTSSettings ftsSettings, FTSDataModelCacheImpl dataCache)
    {
        this.thread = thread;
        this.ftsSettings = ftsSettings;
        this.dataCache = dataCache;
    }

    /**
     * Adds the document (its id; null: the id made from its pzInsKey) to the bulk; when that sends the bulk, its
     * counts go to the worker's and the batch's counts, and a dedicated index records the properties it could
     * not map.
     */
    void addToBulkRequestAndUpdateStats(JSONObject json, IndexDetailsHelper indexHelper, String docId, CountStats cs,
            BulkIndexer bulkIndexer, BatchStatus batchStatus)
    {
        String id = docId;
        if (id == null)
        {
            boolean isMT = IndexUtils.isMultiTenantEnvironment(thread);
            Object tenantId = json.get("_tenantid");
            id = IndexUtils.getDocId((String) json.get("pzInsKey"), tenantId == null ? null : tenantId.toString(), isMT);
        }
        IndexContent content = new IndexContent(json, indexHelper.getIndexName(), id);
        if (indexHelper.isDedicatedIndex())
        {
            content.setRetryOnMapperParsingException(true);
        }
        IndexResponse response = bulkIndexer.addToBulkRequest(content);
        int[] stats = response.getCount();
        cs.setSuccess(cs.getSuccess() + stats[0]);
        cs.setFailure(cs.getFailure() + stats[1]);
        batchStatus.updateStats(stats[0], stats[1]);
        if (indexHelper.isDedicatedIndex())
        {
            IndexUtils.updateDataInstanceWithParseExeptionproperties(response, thread, indexHelper.getIndexName(),
                    indexHelper.getBaseClassName(), ftsSettings, dataCache);
        }
    }
}
