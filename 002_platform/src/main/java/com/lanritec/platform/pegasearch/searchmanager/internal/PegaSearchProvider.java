package com.lanritec.platform.pegasearch.searchmanager.internal;

import com.lanritec.pegarules.priv.search.nextgen.NodeSettings;
import com.lanritec.pegarules.priv.search.nextgen.Options;
import com.lanritec.pegarules.pub.context.PRThread;

import java.util.Map;

/**
 * The search node's life cycle (start, re-initialization, shutdown) and the configuration of the index host
 * nodes.
 */
public interface PegaSearchProvider
{
    void initializeFTS();

    void initializeFTS(boolean isEmbedded);

    void reinitializeFTS(Options options);

    void reinitializeFTS(NodeSettings settings);

    void shutdownFTS();

    void updateNumOfReplicas(PRThread thread);

    void configureNode(String nodeId, NodeSettings settings);

    void configureNodes(Map<String, NodeSettings> entries);

    void removeIndexNode(String nodeId);
}
