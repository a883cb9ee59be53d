package com.lanritec.platform.indexer.internal.engine.facade.queue;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.engine.model.registry.EntityIndexingRegistry;
import com.lanritec.platform.indexer.infrastructure.processing.QueueItemDispatcher;

import javax.inject.Inject;

/**
 * The activity of the indexing queues' messages: the message's request goes to the queue item
 * dispatcher.
 */
public class IndexingQueueConsumer {

  /** The activity the indexing queues' messages run. */
  public static final String ACTIVITY = "pzProcessIndexingRequest";

  private final EntityIndexingRegistry registry;
  private final QueueItemDispatcher dispatcher;

  @Inject
  public IndexingQueueConsumer(EntityIndexingRegistry registry, QueueItemDispatcher dispatcher) {
    this.registry = registry;
    this.dispatcher = dispatcher;
  }

  public void consume(ClipboardPage message) {
    dispatcher.dispatch(IndexingRequestPages.read(message.getProperty("pzContent").getPageValue(), registry));
  }
}
