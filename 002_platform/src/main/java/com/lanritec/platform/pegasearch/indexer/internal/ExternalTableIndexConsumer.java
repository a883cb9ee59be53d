/*
 * Indexes the rows of a class mapped to an external table in one pass. The database helper
 * supplies the rows, and each row gets its extra properties. It is then turned into a JSON
 * document and added to the worker's bulk, whose figures go into the worker's and the batch's
 * counts. A row that fails with a database or IO error is logged and counted as a failure, and the
 * loop goes on with the next row. Once a packager was obtained, the finally block closes it on
 * every exit.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.database.ResultIteratorResultPackager;
import com.lanritec.pegarules.priv.database.ResultPageIterator;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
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
 * Indexes the rows of a class mapped to an external table, which a batch message (pyBatchIndexProcessor) names:
 * each row becomes a document with the key and name its class definition gives it.
 */
class ExternalTableIndexConsumer
{
    private static final LogHelper oLog = new LogHelper("PegaSearch.Indexer.AbstractIndexer");

    private final PRThread thread;
    private final BulkIndexer bulkIndexer;
    private final IndexExecutorDBHelper dbHelper;
    private final BulkRequestHelper bulkRequestHelper;

    ExternalTableIndexConsumer(PRThread thread, FTSSettings ftsSettings, FTSDataModelCacheImpl dataCache, BulkIndexer bulkIndexer,
            IndexExecutorDBHelper dbHelper)
    {
        this.thread = thread;
        this.bulkIndexer = bulkIndexer;
        this.dbHelper = dbHelper;
        this.bulkRequestHelper = new BulkRequestHelper(thread, ftsSettings, dataCache);
    }

    /** Indexes the external class's rows; the count of documents added. */
    int performWorkerTaskExternalTableWithQP(ClipboardPage queuePage, String className, String tenantId, boolean isMT,
            IndexDetailsHelper indexHelper, Map<String, List<String>> indexMetadataMap, CountStats cs, BatchStatus batchStatus)
    {
        ResultIteratorResultPackager packager = dbHelper.getCandidatesForExternal(new PegaIndexerImpl.InstanceType(className, tenantId), isMT, thread);
        // A null packager means there are no rows to read, so nothing is indexed and 0 is
        // returned.
        if (packager == null)
        {
            return 0;
        }
        int count = 0;
        // One builder serves every row, and the row helper is given it so it can add that row's
        // extra properties.
        Document docBuilder = indexHelper.getDocument();
        try
        {
            ResultPageIterator rows = packager.getResultIter();
            while (rows.hasNext())
            {
                try
                {
                    ClipboardPage row = dbHelper.setAdditionalPropertiesForExtInstances(rows.next(), className, tenantId,
                            thread, isMT, docBuilder);
                    // Passing false leaves empty scalars out, and the top-level scalar names are
                    // gathered into indexMetadataMap under "text".
                    JSONObject json = docBuilder.getDocument(row, thread, false, indexMetadataMap);
                    // A null docId makes the id from the row's pzInsKey and _tenantid.
                    bulkRequestHelper.addToBulkRequestAndUpdateStats(json, indexHelper, null, cs, bulkIndexer, batchStatus);
                    // Counts rows handed to the bulk, not rows indexed; the bulk's own success and
                    // failure figures are added to cs by the helper.
                    count++;
                }
                catch (DatabaseException | IOException e)
                {
                    oLog.warnForced(e, "[Track: '%s'] Failed to index a row of external class '%s'", queuePage.getString("pzTrackId"), className);
                    // The failure is added to cs only, not to batchStatus, whose counts come from
                    // bulk responses.
                    cs.setFailure(cs.getFailure() + 1);
                }
            }
        }
        finally
        {
            try
            {
                packager.close();
            }
            catch (DatabaseException e)
            {
                // A close failure is only logged, so the count already made is still returned.
                oLog.warnForced("Error on closing packager for class: " + className, e);
            }
        }
        return count;
    }
}
