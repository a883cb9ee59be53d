package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.pegarules.priv.search.nextgen.IndexMode;
import com.lanritec.pegarules.priv.search.nextgen.IndexType;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.context.PRThread;

import java.util.List;

/**
 * Builds the batch indexer's queue messages: the class messages (System-Queue-FTSClassToBatchIndexer, queue
 * pyBatchIndexClassesProcessor) and the messages of keys to index (System-Queue-FTSBatchIndexer, queue
 * pyBatchIndexProcessor). Each names its item type (pyItemType), its index (pyIndexName, .indexType, whether it
 * is dedicated) and the indexing mode (pyIndexMode), with the request's tracking id.
 */
class IndexMessageHelper
{
    static final String CLASS_MESSAGE_CLASS = "System-Queue-FTSClassToBatchIndexer";
    static final String ITEM_MESSAGE_CLASS = "System-Queue-FTSBatchIndexer";

    private final String trackingId;

    IndexMessageHelper()
    {
        this(null);
    }

    IndexMessageHelper(String trackingId)
    {
        this.trackingId = trackingId;
    }

    private ClipboardPage message(PRThread thread, String messageClass, BatchIndexer.WorkItem.Type type, IndexDetailsHelper helper,
            String indexType, IndexMode mode)
    {
        ClipboardPage page = thread.createPage(messageClass, "");
        page.putString("pxObjClass", messageClass);
        page.putString("pyItemType", type.toString());
        page.putString("pyIndexName", helper.getIndexName());
        page.putString("pyBaseClassName", helper.getBaseClassName());
        page.putString("pyIsDedicatedIndex", String.valueOf(helper.isDedicatedIndex()));
        page.putString(".indexType", indexType);
        page.putString("pyIndexMode", mode.toString());
        page.putString(".pyItemStatus", "Scheduled");
        if (trackingId != null)
        {
            page.putString("pzTrackId", trackingId);
        }
        return page;
    }

    /** A message of keys of the class to index (its .pzKeys are added by the caller). */
    ClipboardPage prepareEnqueueItemToIndex(PRThread thread, String className, boolean isDedicatedIndex, BatchIndexer.WorkItem.Type type,
            IndexDetailsHelper helper, IndexMode mode, String instanceTenantId)
    {
        ClipboardPage page = message(thread, ITEM_MESSAGE_CLASS, type, helper, helper.getIndexerType().asString(), mode);
        page.putString("pyInstanceClass", className);
        if (instanceTenantId != null)
        {
            page.putString("pyInstanceTenantId", instanceTenantId);
        }
        return page;
    }

    /** The message of the dummy document, which marks the index as current once every key before it was indexed. */
    ClipboardPage prepareEnqueueItemDummyDocument(PRThread thread, String itemType, boolean isDedicatedIndex, BatchIndexer.WorkItem.Type type,
            IndexDetailsHelper helper, String indexType, IndexMode mode, String estimatedCount)
    {
        ClipboardPage page = message(thread, ITEM_MESSAGE_CLASS, BatchIndexer.WorkItem.getTypeFromString(itemType), helper, indexType, mode);
        page.putString("pyEstimatedCount", estimatedCount);
        return page;
    }

    /** The closing message of the keys' queue: it carries the class message's classes and index log record on. */
    ClipboardPage preparePoisonPillEnqueueItemToIndex(PRThread thread, boolean isDedicatedIndex, IndexDetailsHelper helper, String indexType,
            IndexMode mode, ClipboardPage classMessage)
    {
        ClipboardPage page = message(thread, ITEM_MESSAGE_CLASS, BatchIndexer.WorkItem.Type.POISON, helper, indexType, mode);
        page.putString("pyStatusPageKey", classMessage.getString("pyStatusPageKey"));
        page.putString("pyEstimatedCount", classMessage.getString("pyEstimatedCount"));
        ClipboardProperty classes = page.getProperty("pyFilteredClassList");
        ClipboardProperty given = classMessage.getProperty("pyFilteredClassList");
        for (int i = 1; i <= given.size(); i++)
        {
            classes.add(i, given.getStringValue(i));
        }
        return page;
    }

    /** The message of a class whose instances' keys are to be read. */
    ClipboardPage prepareEnqueueClass(PRThread thread, BatchIndexer.WorkItem item, IndexType indexType, IndexMode mode, IndexDetailsHelper helper)
    {
        ClipboardPage page = message(thread, CLASS_MESSAGE_CLASS, item.type, helper, indexType.asString(), mode);
        page.putString("pyInstanceClassName", item.instanceType.className);
        if (item.instanceType.tenantId != null)
        {
            page.putString("pyInstanceTenantId", item.instanceType.tenantId);
        }
        page.putString("pzTrackId", item.trackingId);
        return page;
    }

    /** The dummy document's message of the class queue, with the request's estimated count. */
    ClipboardPage prepareEnqueueClassDummyDocument(PRThread thread, BatchIndexer.WorkItem item, IndexType indexType, IndexMode mode,
            IndexDetailsHelper helper, long estimatedCount)
    {
        ClipboardPage page = message(thread, CLASS_MESSAGE_CLASS, item.type, helper, indexType.asString(), mode);
        page.putString("pyEstimatedCount", String.valueOf(estimatedCount));
        page.putString("pzTrackId", item.trackingId);
        return page;
    }

    /** The cancel message of the class queue: built as the dummy document's, the item's type telling them apart. */
    ClipboardPage prepareEnqueueClassCancel(PRThread thread, BatchIndexer.WorkItem item, IndexType indexType, IndexMode mode,
            IndexDetailsHelper helper, long estimatedCount)
    {
        return prepareEnqueueClassDummyDocument(thread, item, indexType, mode, helper, estimatedCount);
    }

    /** The closing message of the class queue: the classes that were asked for and the index log record to complete. */
    ClipboardPage prepareEnqueuePageForPoisonPillDocumentToClassQueue(PRThread thread, IndexType indexType, IndexDetailsHelper helper,
            IndexMode mode, List<String> classes, ClipboardPage statusPage, long estimatedCount)
    {
        ClipboardPage page = message(thread, CLASS_MESSAGE_CLASS, BatchIndexer.WorkItem.Type.POISON, helper, indexType.asString(), mode);
        page.putString("pyEstimatedCount", String.valueOf(estimatedCount));
        page.putString("pyStatusPageKey", statusPage == null ? "" : statusPage.getString("pzInsKey"));
        ClipboardProperty list = page.getProperty("pyFilteredClassList");
        if (classes != null)
        {
            for (int i = 0; i < classes.size(); i++)
            {
                list.add(i + 1, classes.get(i));
            }
        }
        return page;
    }
}
