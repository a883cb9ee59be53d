package com.lanritec.platform.pegasearch.indexadmin;

import com.lanritec.pegarules.priv.search.nextgen.IndexesInfo;

/**
 * Administration of the node's search indexes as the search part sees them: the shipped (OOTB) and the
 * dedicated indexes.
 */
public interface PegaIndexAdmin
{
    /** Marks the index as current (fully built): it gets its dummy document. */
    void markAsCurrent(String indexName);

    /** The OOTB and the dedicated indexes with their status. */
    IndexesInfo getIndicesInfo();
}
