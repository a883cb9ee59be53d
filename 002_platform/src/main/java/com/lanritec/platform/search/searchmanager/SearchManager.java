package com.lanritec.platform.search.searchmanager;

import com.lanritec.stubs.search.SearchServer;

import java.util.List;

import javax.inject.Singleton;

/**
 * The node's handle on the search cluster, which runs embedded in the node.
 */
@Singleton
public class SearchManager
{
    private final SearchServer server = SearchServer.get();

    /**
     * @param checkCluster whether the cluster, not only this node, must be ready (the embedded cluster
     *                     is ready as soon as a node has joined it)
     */
    public boolean isReady(boolean checkCluster)
    {
        return server.isReady();
    }

    /** The ids of the nodes in the search cluster. */
    public List<String> getNodeIdsFromSearchCluster()
    {
        return server.getNodeIds();
    }

    /** IllegalArgumentException when the minimum of masters exceeds the master-eligible nodes. */
    public void updateCountOfMasterEligibleNodes(int difference, int minimumMasterNodes)
    {
        server.updateMasterEligibleNodes(difference, minimumMasterNodes);
    }

    public void updateNumberOfReplicas(int replicas)
    {
        server.setReplicas(replicas);
    }
}
