package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.EnqueueOperationBuilder;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.QueueProcessorLockConfiguration;
import com.lanritec.pegarules.pub.context.QueueProcessorManagementOperationsException;
import com.lanritec.platform.pegasearch.indexadmin.PegaIndexAdmin;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.pegasearch.internal.IndexHelper;
import com.lanritec.platform.search.indexmanager.IndexAdmin;

/**
 * Processes the batch indexer's control messages on the key queue (pyBatchIndexProcessor): the dummy document
 * and the closing (poison) message, which is processed only once no other message waits before it.
 */
class DocumentProcessor
{
    private static final LogHelper oLog = new LogHelper("PegaSearch.Indexer.AbstractIndexer");
    private static final String INDEX_QUEUE_NAME = "pyBatchIndexProcessor";

    private final IndexAdmin indexAdmin;
    private final PegaIndexAdmin pegaIndexAdmin;
    private final IndexHelper indexHelper;

    DocumentProcessor(IndexAdmin indexAdmin, PegaIndexAdmin pegaIndexAdmin, FTSSettings ftsSettings, IndexHelper indexHelper)
    {
        this.indexAdmin = indexAdmin;
        this.pegaIndexAdmin = pegaIndexAdmin;
        this.indexHelper = indexHelper;
    }

    /** Puts the index's dummy document in: the index holds everything queued before it. */
    void processDummyDocument(PRThread thread, ClipboardPage queuePage, IndexDetailsHelper detailsHelper)
    {
        if (indexAdmin.indexExists(detailsHelper.getIndexName()))
        {
            pegaIndexAdmin.markAsCurrent(detailsHelper.getIndexName());
        }
    }

    /** Whether the message is the only one left on the key queue (the one being processed). */
    boolean shouldMessageBeProcessed(PRThread thread, ClipboardPage queuePage, IndexDetailsHelper detailsHelper)
    {
        try
        {
            return indexHelper.getQueueSize(thread.getPublicAPI(), INDEX_QUEUE_NAME) <= 1;
        }
        catch (QueueProcessorManagementOperationsException e)
        {
            oLog.error(e, "[Track: '%s'] Unable to read the size of queue '%s'", queuePage.getString("pzTrackId"), INDEX_QUEUE_NAME);
            return false;
        }
    }

    /** Queues the message again, behind the messages that wait before it. */
    void requeueMessage(PRThread thread, ClipboardPage queuePage, IndexDetailsHelper detailsHelper)
    {
        ClipboardPage message = queuePage.copy();
        message.putString("pzInsKey", "");
        message.putString("pzMessageID", "");
        thread.getDedicatedQueueProcessor(INDEX_QUEUE_NAME).enqueue(message, new EnqueueOperationBuilder()
                .withLockConfiguration(QueueProcessorLockConfiguration.getConfigForNoLock()).writeNow().build());
    }
}
