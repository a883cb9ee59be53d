// Stand-in for the engine's kinds of indexer agents.
package com.lanritec.pegarules.priv.search.nextgen;

public enum IndexerAgentType {
    DISTRIBUTED
}
