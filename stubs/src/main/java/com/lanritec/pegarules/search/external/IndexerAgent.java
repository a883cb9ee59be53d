// Stand-in for the engine's interface of a search indexer agent, which the search manager hands out by type.
package com.lanritec.pegarules.search.external;

public interface IndexerAgent {
}
