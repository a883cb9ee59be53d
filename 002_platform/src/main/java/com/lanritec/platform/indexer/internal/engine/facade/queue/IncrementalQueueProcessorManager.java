package com.lanritec.platform.indexer.internal.engine.facade.queue;

import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.QueueProcessorManagementOperationsException;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorManagementOperations;
import com.lanritec.platform.indexer.engine.error.exception.IndexerException;
import com.lanritec.platform.indexer.engine.facade.queue.QueueProcessorManager;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;
import com.lanritec.stubs.engine.QueueConsumer;

import java.util.function.Supplier;

import javax.inject.Inject;

/**
 * The incremental indexing queue processor of each storage (pzIndexingIncremental + the storage's
 * prefix): paused and started through the engine's queue processor management; its status is
 * whether it runs and how many messages wait in it.
 */
public class IncrementalQueueProcessorManager implements QueueProcessorManager {

  public static final String PAUSED = "Paused";
  public static final String RUNNING = "Running";

  private final QueueProcessorManagementOperations operations;
  private final Supplier<PRThread> threadSupplier;

  @Inject
  public IncrementalQueueProcessorManager(QueueProcessorManagementOperations aOperations, Supplier<PRThread> aThreadSupplier) {
    operations = aOperations;
    threadSupplier = aThreadSupplier;
  }

  /** The name of the storage's incremental indexing queue processor. */
  public static String queueName(ExternalStorageService aStorage) {
    return "pzIndexingIncremental" + aStorage.getPrefix();
  }

  @Override
  public void pauseQueue(ExternalStorageService aStorage) {
    QueueConsumer.setPaused(queueName(aStorage), true);
  }

  @Override
  public void startQueue(ExternalStorageService aStorage) {
    QueueConsumer.setPaused(queueName(aStorage), false);
  }

  @Override
  public String fetchQueueStatus(ExternalStorageService aStorage) {
    String queue = queueName(aStorage);
    long lag;
    try {
      lag = operations.getLag(threadSupplier.get().getPublicAPI(), queue);
    } catch (QueueProcessorManagementOperationsException e) {
      throw new IndexerException("Cannot read the queue of " + queue, e);
    }
    return (QueueConsumer.isPaused(queue) ? PAUSED : RUNNING) + " (" + lag + " queued)";
  }
}
