package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.pegarules.search.external.IndexerAgent;

/**
 * The indexer agent of distributed search: the agent that works the incremental indexer's queue
 * (System-Queue-FTSIncrementalIndexer), which the index writer fills when an instance is not indexed at once.
 */
public class DistributedIndexerAgent implements IndexerAgent
{
}
