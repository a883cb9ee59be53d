/*
 * Supplies the dispatcher for the incremental queue from the strategies bound under the
 * Incremental qualifier; get picks the dispatcher type from the size of the set.
 */
package com.lanritec.platform.search.dispatcher.internal.provider;

import com.google.common.collect.ImmutableSet;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.search.external.dispatcher.QueueDispatcher;
import com.lanritec.platform.search.dispatcher.Indexing;
import com.lanritec.platform.search.dispatcher.IndexingStrategy;
import com.lanritec.platform.search.dispatcher.internal.MultipleQueueDispatcher;
import com.lanritec.platform.search.dispatcher.internal.SingleQueueDispatcher;

import java.util.Set;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Default implementation of Provider<QueueDispatcher> for an incremental queue
 */
public class IncrementalQueueDispatcherProvider<Q> implements Provider<QueueDispatcher<Q>>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final Set<IndexingStrategy<Q>> strategies;

  @Inject
  public IncrementalQueueDispatcherProvider(@Indexing.Incremental Set<IndexingStrategy<Q>> strats)
  {
    strategies = ImmutableSet.copyOf(strats);
  }

  @Override
  public QueueDispatcher<Q> get()
  {
    // For example, two strategies give a MultipleQueueDispatcher that hands each item to the first
    // strategy in set order that accepts it, while one strategy is wrapped in a
    // SingleQueueDispatcher; every call builds a new dispatcher.
    return strategies.size() == 1 ? new SingleQueueDispatcher(strategies.iterator().next()) : new MultipleQueueDispatcher(strategies);
  }
}
