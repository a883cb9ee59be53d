package com.lanritec.platform.indexer.infrastructure.processing;

/**
 * Hands a request taken from an indexing queue to its handler.
 */
public interface QueueItemDispatcher {

  void dispatch(ProcessingRequest request);
}
