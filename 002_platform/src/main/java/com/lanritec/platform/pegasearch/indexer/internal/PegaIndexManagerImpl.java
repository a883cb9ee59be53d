package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.pegarules.priv.search.nextgen.IndexType;
import com.lanritec.platform.pegasearch.indexer.PegaIndexManager;

import javax.inject.Inject;

/**
 * Hands out the node's index delegator and, through it, the indexer of each index type.
 */
public class PegaIndexManagerImpl implements PegaIndexManager
{
    private final IndexDelegator delegator;

    @Inject
    PegaIndexManagerImpl(IndexDelegator delegator)
    {
        this.delegator = delegator;
    }

    @Override
    public IndexDelegatorInternal getIndexer()
    {
        return delegator;
    }

    @Override
    public IndexerInternal getIndexer(IndexType type)
    {
        return delegator.getIndexer(type);
    }
}
