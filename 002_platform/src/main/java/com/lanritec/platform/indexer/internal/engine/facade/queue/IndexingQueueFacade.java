package com.lanritec.platform.indexer.internal.engine.facade.queue;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.EnqueueOperationConfig;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.platform.indexer.engine.facade.queue.QueueFacade;
import com.lanritec.platform.indexer.infrastructure.processing.ProcessingRequest;

/**
 * An indexing queue as a dedicated queue processor: a request becomes a message of the current
 * thread's open transaction (queued at its commit), whose activity hands it to the queue item dispatcher.
 */
public class IndexingQueueFacade implements QueueFacade {

  /** The queue processor of the batch indexing queue. */
  public static final String BATCH_QUEUE = "pzIndexingBatch";

  /** The access group the indexing service's messages run with (the engine's own background work's). */
  static final String ACCESS_GROUP = "PRPC:AsyncProcessor";

  /** The class of the message pages that carry index requests. */
  static final String REQUEST_CLASS = "Data-Indexing-Request";

  private final String queueName;

  public IndexingQueueFacade(String queueName) {
    this.queueName = queueName;
  }

  @Override
  public void enqueue(ProcessingRequest request) {
    ClipboardPage page = ThreadContainer.get().createPage(REQUEST_CLASS, "");
    IndexingRequestPages.write(request, page);
    ThreadContainer.get().getDedicatedQueueProcessor(queueName).enqueue(page, new EnqueueOperationConfig().withAccessGroup(ACCESS_GROUP));
  }
}
