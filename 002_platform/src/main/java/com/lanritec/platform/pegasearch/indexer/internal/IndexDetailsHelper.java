package com.lanritec.platform.pegasearch.indexer.internal;

/**
 * The index an indexing run works on.
 */
public class IndexDetailsHelper
{
    private final String indexName;

    public IndexDetailsHelper(String indexName)
    {
        this.indexName = indexName;
    }

    public String getIndexName()
    {
        return indexName;
    }
}
