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
 * Default implementation of Provider<QueueDispatcher> for a class reindexing queue
 */
public class ClassReindexQueueDispatcherProvider<Q> implements Provider<QueueDispatcher<Q>>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final Set<IndexingStrategy<Q>> strategies;

  @Inject
  public ClassReindexQueueDispatcherProvider(@Indexing.ClassReindex Set<IndexingStrategy<Q>> strats)
  {
    // The copy fixes the strategy set and its order at injection time, so later changes to the
    // injected set are not seen.
    strategies = ImmutableSet.copyOf(strats);
  }

  /**
   * Provides a dispatcher for the bound strategies.
   *
   * @return a single-strategy dispatcher if exactly one strategy is bound, otherwise a dispatcher over all strategies
   */
  @Override
  public QueueDispatcher<Q> get()
  {
    // With no bound strategies this returns a dispatcher that silently drops every item. A new
    // instance is created on each call.
    return strategies.size() == 1 ? new SingleQueueDispatcher(strategies.iterator().next()) : new MultipleQueueDispatcher(strategies);
  }
}
