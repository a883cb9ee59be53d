package com.lanritec.platform.search.dispatcher;

/**
 * One way of processing the items of an indexing queue: the queue dispatchers hand an item to the
 * strategy that accepts it.
 *
 * @param <Q> type of the queue's items
 */
public interface IndexingStrategy<Q> {

  boolean accepts(Q item);

  void processQueueItem(Q item);
}
