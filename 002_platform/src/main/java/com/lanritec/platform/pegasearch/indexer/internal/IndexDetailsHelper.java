package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.pegarules.priv.search.nextgen.IndexType;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.dictionary.ClassInfo;
import com.lanritec.platform.pegasearch.indexer.IndexEntry;

/**
 * The index an indexing run works on.
 */
public class IndexDetailsHelper
{
    private final String indexName;
    private IndexType indexerType;
    private String baseClassName;
    private boolean dedicatedIndex;

    public IndexDetailsHelper(String indexName)
    {
        this.indexName = indexName;
    }

    /**
     * @param indexerType    the type of the indexer that fills the index
     * @param baseClassName  the class whose instances (its own and its descendants') the index holds
     * @param dedicatedIndex whether the index is a class's own (dedicated) index
     */
    public IndexDetailsHelper(IndexType indexerType, String indexName, String baseClassName, boolean dedicatedIndex)
    {
        this(indexName);
        this.indexerType = indexerType;
        this.baseClassName = baseClassName;
        this.dedicatedIndex = dedicatedIndex;
    }

    public String getIndexName()
    {
        return indexName;
    }

    public IndexType getIndexerType()
    {
        return indexerType;
    }

    public String getBaseClassName()
    {
        return baseClassName;
    }

    public boolean isDedicatedIndex()
    {
        return dedicatedIndex;
    }

    /** A new builder of the index's documents. */
    public Document getDocument()
    {
        return new Document();
    }

    /** Whether the class's instances stay out of the index: it is neither the base class nor one of its descendants. */
    public boolean skipThisClass(String className, PRThread thread)
    {
        if (className == null || baseClassName == null)
        {
            return true;
        }
        if (className.equals(baseClassName)
                || className.startsWith(baseClassName.endsWith("-") ? baseClassName : baseClassName + "-"))
        {
            return false;
        }
        ClassInfo base = thread.getDictionary().getClassInfo(baseClassName);
        return base == null || !base.isAncestorOf(className);
    }

    /** Whether the instance stays out of the index: its class does. */
    public boolean skipInstance(ClipboardPage page, PRThread thread)
    {
        return skipThisClass(page.getStringIfPresent("pxObjClass"), thread);
    }

    /** Whether the entry's class belongs to the shared layer, so that its shared document is updated too. */
    public boolean shouldUpdateSharedEntry(IndexEntry entry)
    {
        return "shared".equals(entry.classTenantId);
    }
}
