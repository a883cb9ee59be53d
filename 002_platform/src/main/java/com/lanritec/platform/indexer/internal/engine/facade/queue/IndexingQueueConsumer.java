package com.lanritec.platform.indexer.internal.engine.facade.queue;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.engine.model.registry.EntityIndexingRegistry;
import com.lanritec.platform.indexer.infrastructure.processing.QueueItemDispatcher;
import com.lanritec.platform.indexer.infrastructure.processing.RawRequestHandler;

import java.util.Set;

import javax.inject.Inject;

/**
 * The activity of the indexing queues' messages: the raw request handlers see the message's request
 * page, then its request goes to the queue item dispatcher.
 */
public class IndexingQueueConsumer {

  /** The activity the indexing queues' messages run. */
  public static final String ACTIVITY = "pzProcessIndexingRequest";

  private final EntityIndexingRegistry registry;
  private final QueueItemDispatcher dispatcher;
  private final Set<RawRequestHandler> rawHandlers;

  @Inject
  public IndexingQueueConsumer(EntityIndexingRegistry registry, QueueItemDispatcher dispatcher, Set<RawRequestHandler> rawHandlers) {
    this.registry = registry;
    this.dispatcher = dispatcher;
    this.rawHandlers = rawHandlers;
  }

  public void consume(ClipboardPage message) {
    ClipboardPage request = message.getProperty("pzContent").getPageValue();
    rawHandlers.forEach(handler -> handler.handle(request));
    dispatcher.dispatch(IndexingRequestPages.read(request, registry));
  }
}
