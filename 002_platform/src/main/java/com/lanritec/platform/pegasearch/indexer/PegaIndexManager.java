package com.lanritec.platform.pegasearch.indexer;

import com.lanritec.pegarules.priv.search.nextgen.IndexType;
import com.lanritec.platform.pegasearch.indexer.internal.IndexDelegatorInternal;
import com.lanritec.platform.pegasearch.indexer.internal.IndexerInternal;

/**
 * The node's indexers: the delegator that picks the indexer of an index, and the indexer of each index type.
 */
public interface PegaIndexManager
{
    IndexDelegatorInternal getIndexer();

    IndexerInternal getIndexer(IndexType type);
}
