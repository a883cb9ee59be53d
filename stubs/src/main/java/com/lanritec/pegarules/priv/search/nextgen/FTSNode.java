// Stand-in for the engine's view of a node of the search cluster.
package com.lanritec.pegarules.priv.search.nextgen;

public interface FTSNode {
    /** The node's unique id. */
    String getId();

    /** The node's id as the search cluster knows it. */
    String getSysNodeID();

    /** A node with an index directory holds indexes. */
    boolean isIndexNode();

    String getIndexDirectory();

    void setIndexDirectory(String aIndexDirectory);

    NodeState getIndexerState();

    /** The node's run state (PegaNode.RunState as text). */
    String getRunState();
}
