package com.lanritec.platform.pegamanagement.backgroundprocess;

import java.util.List;

/**
 * Versions across the nodes of a tier.
 */
final class TopologyUtils {
    private TopologyUtils() {
    }

    /** True when no node of the tier has an older version than the current node. */
    static boolean hasCurrentNodeTheOldestVersionInTier(List<NodeInfo> aTopology, NodeInfo aCurrentNode) {
        return aTopology.stream().noneMatch(node -> node.compareVersion(aCurrentNode) < 0);
    }
}
