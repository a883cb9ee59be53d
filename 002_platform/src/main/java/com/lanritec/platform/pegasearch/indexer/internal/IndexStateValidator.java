package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.pegarules.priv.search.nextgen.FTSException;
import com.lanritec.pegarules.priv.search.nextgen.FTSMasterNotAvailableException;
import com.lanritec.platform.search.searchmanager.SearchManager;

import javax.inject.Inject;

/**
 * Checks that an index request can be served: the indexer runs and the search cluster's master is reachable.
 */
class IndexStateValidator
{
    private final SearchManager searchManager;

    @Inject
    IndexStateValidator(SearchManager searchManager)
    {
        this.searchManager = searchManager;
    }

    /**
     * @param queryLocalNode whether the request is served by this node's search node
     * @param stopped        whether the indexer is stopped
     */
    void validateClusterState(boolean queryLocalNode, boolean stopped, IndexDetailsHelper indexDetails)
    {
        if (stopped)
        {
            throw new FTSException("The indexer of index '" + indexDetails.getIndexName() + "' is stopped.");
        }
        if (!searchManager.isMasterReachable())
        {
            throw new FTSMasterNotAvailableException("The search cluster's master is not reachable"
                    + (queryLocalNode ? " from this node." : "."));
        }
    }
}
