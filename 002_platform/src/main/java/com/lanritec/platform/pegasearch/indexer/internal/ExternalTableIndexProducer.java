package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.pegarules.priv.search.nextgen.IndexMode;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.DedicatedQueueProcessor;
import com.lanritec.pegarules.pub.context.EnqueueOperationBuilder;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.QueueProcessorLockConfiguration;

/**
 * Hands a class mapped to an external table on to the batch indexer's key queue (pyBatchIndexProcessor): its
 * rows have no keys to read in advance, so one message names the class and its consumer reads the rows.
 */
class ExternalTableIndexProducer
{
    private final PRThread thread;
    private final DedicatedQueueProcessor queueProcessor;

    ExternalTableIndexProducer(PRThread thread, IndexExecutorDBHelper dbHelper, DedicatedQueueProcessor queueProcessor, int batchSize)
    {
        this.thread = thread;
        this.queueProcessor = queueProcessor;
    }

    void processExternalClassForReindexing(ClipboardPage classMessage, IndexDetailsHelper indexHelper)
    {
        IndexMode mode = IndexUtils.getIndexModePropFromPage(classMessage);
        ClipboardPage message = new IndexMessageHelper(classMessage.getString("pzTrackId")).prepareEnqueueItemToIndex(thread,
                classMessage.getString("pyInstanceClassName"), indexHelper.isDedicatedIndex(), BatchIndexer.WorkItem.Type.EXTERNAL,
                indexHelper, mode, classMessage.getStringIfPresent("pyInstanceTenantId"));
        queueProcessor.enqueue(message, new EnqueueOperationBuilder()
                .withLockConfiguration(QueueProcessorLockConfiguration.getConfigForNoLock()).writeNow().build());
        thread.getDatabase().commit();
    }
}
