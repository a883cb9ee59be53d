package com.lanritec.platform.search.dispatcher.internal;

import com.lanritec.pegarules.search.external.dispatcher.QueueDispatcher;
import com.lanritec.platform.search.dispatcher.IndexingStrategy;

/**
 * {@link QueueDispatcher} over the one strategy bound for a queue: an item it accepts is processed by it.
 *
 * @param <Q> type of linked queue
 */
public class SingleQueueDispatcher<Q> implements QueueDispatcher<Q> {

  private final IndexingStrategy<Q> strategy;

  public SingleQueueDispatcher(IndexingStrategy<Q> aStrategy) {
    strategy = aStrategy;
  }

  @Override
  public void dispatchIndexingQueueItem(Q item) {
    if (strategy.accepts(item)) {
      strategy.processQueueItem(item);
    }
  }
}
