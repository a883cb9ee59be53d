package com.lanritec.platform.pegasearch.indexer;

import com.lanritec.platform.pegasearch.indexer.internal.PegaBulkIndexer;
import com.lanritec.platform.search.indexer.BulkIndexProvider;

/**
 * Hands out the bulk indexers that send to the node's search server.
 */
public class PegaBulkIndexProvider implements BulkIndexProvider
{
    @Override
    public PegaBulkIndexer createInstance(int aBulkSize, boolean aAsync)
    {
        return new PegaBulkIndexer(aBulkSize);
    }
}
