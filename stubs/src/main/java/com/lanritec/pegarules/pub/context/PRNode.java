// Stand-in for the engine's public view of the node.
package com.lanritec.pegarules.pub.context;

public interface PRNode {
    String getNodeUniqueID();
}
