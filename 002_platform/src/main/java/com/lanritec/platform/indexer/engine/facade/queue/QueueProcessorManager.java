package com.lanritec.platform.indexer.engine.facade.queue;

import com.lanritec.platform.search.dispatcher.ExternalStorageService;

/**
 * Pauses and starts the queue processor of an indexing queue of a storage and answers its state.
 */
public interface QueueProcessorManager {

  void pauseQueue(ExternalStorageService aStorage);

  void startQueue(ExternalStorageService aStorage);

  String fetchQueueStatus(ExternalStorageService aStorage);
}
