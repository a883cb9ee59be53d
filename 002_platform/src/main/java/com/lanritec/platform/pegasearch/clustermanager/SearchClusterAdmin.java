/*
 * Lists the search cluster's nodes, either all of them or only the index nodes, and tells whether
 * a node is offline. It also sends single-node requests: cancelling a re-index or sync, and
 * reading the usable disk space at a path.
 */
package com.lanritec.platform.pegasearch.clustermanager;

import com.lanritec.pegarules.priv.search.nextgen.FTSClusterRequestFailedException;
import com.lanritec.pegarules.priv.search.nextgen.FTSNode;
import com.lanritec.pegarules.priv.search.nextgen.IndexType;
import com.lanritec.pegarules.pub.context.PRThread;

import java.util.Collection;

/**
 * The search cluster's nodes as the system records them, and requests to one of them.
 */
public interface SearchClusterAdmin
{
    String getClusterName();

    void updateCountOfMasterEligibleNodes(int difference, PRThread thread);

    Collection<FTSNode> getIndexNodes();

    Collection<FTSNode> getNodes();

    boolean isNodeOffline(FTSNode node);

    /**
     * Declares FTSClusterRequestFailedException for a request to the node that cannot be carried
     * out.
     */
    void remoteReIndexingCancelRequest(String nodeId, String baseClassName, IndexType indexType, boolean isSync) throws FTSClusterRequestFailedException;

    Long getUsableSpace(String nodeId, String filePath);
}
