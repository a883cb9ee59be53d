// Stand-in for the engine's session provider as the modules see it: the node singleton, whether
// the node is on the web tier, and the batch utilities.
package com.lanritec.pegarules.session.external;

import com.lanritec.pegarules.priv.context.PegaNode;
import com.lanritec.pegarules.session.external.mgmt.IPRNode;

import javax.inject.Inject;

public class PRSessionProviderForModules {
    private final PegaNode node;
    private final BatchUtils batchUtils;

    @Inject
    public PRSessionProviderForModules(PegaNode aNode, BatchUtils aBatchUtils) {
        node = aNode;
        batchUtils = aBatchUtils;
    }

    public IPRNode getNodeSingleton() {
        return node;
    }

    public boolean isWebTier() {
        return node.isWebTier();
    }

    public BatchUtils getBatchUtils() {
        return batchUtils;
    }
}
