// Stand-in for the engine's states of a node's search indexer.
package com.lanritec.pegarules.priv.search.nextgen;

public enum NodeState {
    STARTING, BOOTSTRAP, ACTIVE, STOPPING, STOPPED, FAILED
}
