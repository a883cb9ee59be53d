/*
 * Supplies the dispatcher for the control queue from the strategies bound under the Control
 * qualifier, copying them once and choosing the dispatcher type on each get.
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
 * Default implementation of Provider<QueueDispatcher> for a control queue
 */
public class ControlQueueDispatcherProvider<Q> implements Provider<QueueDispatcher<Q>>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final Set<IndexingStrategy<Q>> strategies;

  @Inject
  public ControlQueueDispatcherProvider(@Indexing.Control Set<IndexingStrategy<Q>> strats)
  {
    // The immutable copy keeps later changes to the injected set out of dispatchers built here,
    // and its iteration order decides which strategy is tried first.
    strategies = ImmutableSet.copyOf(strats);
  }

  @Override
  public QueueDispatcher<Q> get()
  {
    // A set of size one skips the first-match loop of MultipleQueueDispatcher.
    return strategies.size() == 1 ? new SingleQueueDispatcher(strategies.iterator().next()) : new MultipleQueueDispatcher(strategies);
  }
}
