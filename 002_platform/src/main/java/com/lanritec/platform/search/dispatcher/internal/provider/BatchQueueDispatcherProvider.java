/*
 * Supplies the dispatcher for the batch queue, built from the strategies bound under the Batch
 * qualifier; get chooses the dispatcher type by how many strategies there are.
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
 * Default implementation of Provider<QueueDispatcher> for a batch queue
 */
public class BatchQueueDispatcherProvider<Q> implements Provider<QueueDispatcher<Q>>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final Set<IndexingStrategy<Q>> strategies;


  @Inject
  public BatchQueueDispatcherProvider(@Indexing.Batch Set<IndexingStrategy<Q>> strats)
  {
    strategies = ImmutableSet.copyOf(strats);
  }

  @Override
  public QueueDispatcher<Q> get()
  {
    // Exactly one strategy is wrapped in a SingleQueueDispatcher, while zero or several go to a
    // MultipleQueueDispatcher, which drops every item when there are zero. Each call returns a new
    // instance.
    return strategies.size() == 1 ? new SingleQueueDispatcher(strategies.iterator().next()) : new MultipleQueueDispatcher(strategies);
  }
}
