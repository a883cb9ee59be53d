// Stand-in for the engine's provider of the search's queues, handed on to the indexing notifications.
package com.lanritec.pegarules.priv.search.nextgen;

public interface QueueProvider {
}
