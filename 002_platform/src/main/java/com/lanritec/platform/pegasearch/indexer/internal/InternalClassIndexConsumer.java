/*
 * Works through the pzKeys list of a pyBatchIndexProcessor message: it opens each instance from
 * the database, turns it into a JSON document through the index's Document builder and hands that
 * to BulkRequestHelper together with the worker's BulkIndexer, CountStats and BatchStatus. A
 * missing instance is logged and skipped without counting as a failure. A database or I/O error
 * adds one failure and moves on, so one bad key does not stop the rest of the message.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.search.indexer.BulkIndexer;
import com.lanritec.platform.search.indexer.CountStats;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * Indexes the instances whose keys a batch message (pyBatchIndexProcessor) carries: each is read from its
 * class's table, built into its document and added to the worker's bulk.
 */
class InternalClassIndexConsumer
{
    /**
     * The logger is named by a fixed string, not by this class, so its output appears under that
     * category.
     */
    private static final LogHelper oLog = new LogHelper("PegaSearch.Indexer.AbstractIndexer");

    private final PRDataProviderForModules dataProvider;
    private final BulkIndexer bulkIndexer;
    private final BulkRequestHelper bulkRequestHelper;
    private final IndexDetailsHelper indexHelper;
    private final PegaIndexerImpl.InstanceType instanceType;
    private final FTSSettings ftsSettings;

    InternalClassIndexConsumer(PRDataProviderForModules dataProvider, BulkIndexer bulkIndexer, BulkRequestHelper bulkRequestHelper,
            IndexDetailsHelper indexHelper, PegaIndexerImpl.InstanceType instanceType, FTSSettings ftsSettings)
    {
        this.dataProvider = dataProvider;
        this.bulkIndexer = bulkIndexer;
        this.bulkRequestHelper = bulkRequestHelper;
        this.indexHelper = indexHelper;
        this.instanceType = instanceType;
        this.ftsSettings = ftsSettings;
    }

    /** Indexes the message's keys; the count of documents added. A key whose instance is gone is skipped. */
    int processWorkerTaskInternalWithQP(ClipboardPage queuePage, PRThread thread, BatchIndexer.WorkItem.Type type,
            Map<String, List<String>> indexMetadataMap, CountStats cs, BatchStatus batchStatus)
    {
        // isMT and the message's tenant id go into IndexUtils.getDocId for every key, so all
        // documents of one message get the same tenant in their ids.
        boolean isMT = IndexUtils.isMultiTenantEnvironment(thread);
        String tenantId = queuePage.getStringIfPresent("pyInstanceTenantId");
        // One Document builder serves all keys of the message.
        Document docBuilder = indexHelper.getDocument();
        ClipboardProperty keys = queuePage.getProperty("pzKeys");
        int count = 0;
        // Clipboard lists are 1-based, so i runs from 1 to size; an empty pzKeys opens nothing and
        // returns 0.
        for (int i = 1; i <= keys.size(); i++)
        {
            String key = keys.getStringValue(i);
            try
            {
                // A null result here means the instance no longer exists; that case is handled by
                // the skip below.
                ClipboardPage instance = thread.getDatabase().open(key, false);
                if (instance == null)
                {
                    oLog.warn("[Track: '%s'] Skipped indexing instance with key [%s], instance no longer exists.", queuePage.getString("pzTrackId"), key);
                    continue;
                }
                JSONObject json = docBuilder.getDocument(instance, thread, false, indexMetadataMap);
                bulkRequestHelper.addToBulkRequestAndUpdateStats(json, indexHelper, IndexUtils.getDocId(key, tenantId, isMT), cs, bulkIndexer, batchStatus);
                // count rises only after the bulk helper returns: with 5 keys, one missing and one
                // failing with DatabaseException, the method returns 3 and failures grow by 1.
                count++;
            }
            catch (DatabaseException | IOException e)
            {
                oLog.warnForced(e, "[Track: '%s'] Failed to index instance with key [%s]", queuePage.getString("pzTrackId"), key);
                // Only DatabaseException and IOException are caught here; any other exception
                // leaves the loop and the remaining keys go unindexed.
                cs.setFailure(cs.getFailure() + 1);
            }
        }
        return count;
    }
}
