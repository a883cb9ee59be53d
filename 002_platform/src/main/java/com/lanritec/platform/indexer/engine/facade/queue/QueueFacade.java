package com.lanritec.platform.indexer.engine.facade.queue;

import com.lanritec.platform.indexer.infrastructure.processing.ProcessingRequest;

/**
 * One indexing queue: a request put in it reaches the queue's dispatcher.
 */
public interface QueueFacade {

  void enqueue(ProcessingRequest request);
}
