package com.lanritec.platform.pegasearch.indexer;

import com.lanritec.platform.pegasearch.indexer.internal.PegaBulkIndexer;
import com.lanritec.platform.search.indexer.BulkIndexProvider;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Hands out the bulk indexers that send to the node's search server; a page given to one is turned into its
 * index requests by the node's indexers.
 */
public class PegaBulkIndexProvider implements BulkIndexProvider
{
    private final Provider<PegaIndexManager> indexManager;

    @Inject
    public PegaBulkIndexProvider(Provider<PegaIndexManager> indexManager)
    {
        this.indexManager = indexManager;
    }

    @Override
    public PegaBulkIndexer createInstance(int aBulkSize, boolean aAsync)
    {
        return new PegaBulkIndexer(aBulkSize, indexManager.get().getIndexer());
    }
}
