// Stand-in for the engine's internal view of the node.
package com.lanritec.pegarules.session.external.mgmt;

import com.lanritec.pegarules.priv.context.PegaNode;

public interface IPRNode {
    PegaNode.RunState getRunState();
}
