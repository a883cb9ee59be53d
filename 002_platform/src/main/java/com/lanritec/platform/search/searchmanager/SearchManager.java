package com.lanritec.platform.search.searchmanager;

import com.lanritec.stubs.search.SearchServer;

import com.lanritec.pegarules.priv.search.nextgen.ESClusterInfo;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The node's handle on the search cluster, which runs embedded in the node.
 */
@Singleton
public class SearchManager
{
    private final SearchServer server = SearchServer.get();

    @Inject
    private SearchConfig searchConfig;

    /** The node this search node runs for, once it has started. */
    private volatile String nodeId;

    /** Whether the cluster allocates shards to its nodes (turned off while a node re-initializes). */
    private volatile boolean allocationEnabled = true;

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

    /**
     * Starts this node's search node: it joins the search cluster with its settings (node.id, and path.data,
     * the index directory, when node.data is true).
     */
    public void startSearch(Map<String, String> aSettings)
    {
        nodeId = aSettings.get("node.id");
        server.join(nodeId, Boolean.parseBoolean(aSettings.get("node.data")) ? aSettings.get("path.data") : null);
    }

    /** This node's search node leaves the search cluster. */
    public void shutdownSearch()
    {
        if (nodeId != null)
        {
            server.leave(nodeId);
            nodeId = null;
        }
    }

    public boolean isReady()
    {
        return server.isReady();
    }

    /** The master runs in the cluster's nodes: it is reachable while a node is in the cluster. */
    public boolean isMasterReachable()
    {
        return server.isReady();
    }

    /** The address other nodes reach this node's search node at: the search server runs in the node itself. */
    public String getTransportAddress(String aNodeId, String aHostName)
    {
        return aHostName + "/" + aNodeId;
    }

    public ESClusterInfo getClusterInfo()
    {
        return new ESClusterInfo("nodes=" + server.getNodeIds() + ", masterEligibleNodes=" + server.getMasterEligibleNodes()
                + ", minimumMasterNodes=" + server.getMinimumMasterNodes() + ", allocationEnabled=" + allocationEnabled,
                "replicas=" + server.getReplicas());
    }

    public void toggleAllocation(boolean aEnable)
    {
        allocationEnabled = aEnable;
    }

    public SearchConfig getSearchConfig()
    {
        return searchConfig;
    }
}
