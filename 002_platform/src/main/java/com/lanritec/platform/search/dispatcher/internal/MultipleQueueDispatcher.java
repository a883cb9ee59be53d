package com.lanritec.platform.search.dispatcher.internal;

import com.google.common.collect.ImmutableSet;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.search.external.dispatcher.QueueDispatcher;
import com.lanritec.platform.search.dispatcher.IndexingStrategy;

import java.util.Set;

/** Default implementation of {@link QueueDispatcher}
 * that delegates the processing logic to the set of {@link IndexingStrategy}
 * @param <Q> Type of linked queue
 */ //Iterates over multiple IndexingStrategies to select the proper one and delegate corresponding processing
public class MultipleQueueDispatcher<Q> implements QueueDispatcher<Q>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final Set<IndexingStrategy<Q>> strategies;

  public MultipleQueueDispatcher(Set<IndexingStrategy<Q>> strats)
  {
    // ImmutableSet keeps the source set's iteration order, and that order decides which strategy
    // wins when several accept an item.
    strategies = ImmutableSet.copyOf(strats);
  }

  /**
   * Discovers the first strategy that accepts the given item and passes the item to be processed
   * by that strategy.
   * If no strategy accepts the item, it is dropped.
   *
   * @param item the queue item to dispatch
   */
  public void dispatchIndexingQueueItem(Q item)
  {
    for (IndexingStrategy<Q> s : strategies)
    {
      if (s.accepts(item))
      {
        s.processQueueItem(item);
        // Only the first accepting strategy processes the item; later strategies are not asked.
        break;
      }
    }
  }
}
