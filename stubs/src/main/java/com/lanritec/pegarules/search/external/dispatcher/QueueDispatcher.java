// Stand-in for the engine's dispatcher of the items of one indexing queue.
package com.lanritec.pegarules.search.external.dispatcher;

public interface QueueDispatcher<Q> {

    void dispatchIndexingQueueItem(Q item);
}
