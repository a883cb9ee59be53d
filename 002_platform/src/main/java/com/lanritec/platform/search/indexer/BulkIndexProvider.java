package com.lanritec.platform.search.indexer;

/**
 * Hands out bulk indexers.
 */
public interface BulkIndexProvider
{
    /**
     * A new bulk indexer that sends a bulk every aBulkSize requests; aAsync sends them on another thread.
     */
    BulkIndexer createInstance(int aBulkSize, boolean aAsync);
}
