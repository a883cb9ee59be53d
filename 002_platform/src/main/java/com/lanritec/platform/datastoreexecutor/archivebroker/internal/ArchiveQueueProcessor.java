package com.lanritec.platform.datastoreexecutor.archivebroker.internal;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.database.datastore.model.DataArchivalBatch;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The copier queue between the crawler tasks (producers) and the copy manager (consumer): one
 * blocking queue of the node; a run ends with the crawler manager's poison pill.
 */
public class ArchiveQueueProcessor {
  private static final LogHelper oLog = new LogHelper(ArchiveQueueProcessor.class);
  private static final ArchiveQueueProcessor INSTANCE = new ArchiveQueueProcessor();

  private final BlockingQueue<DataArchivalBatch> copierQueue = new LinkedBlockingQueue<>();

  private ArchiveQueueProcessor() {
  }

  public static ArchiveQueueProcessor getInstance() {
    return INSTANCE;
  }

  public void addToCopierQueue(DataArchivalBatch aBatch) {
    copierQueue.add(aBatch);
  }

  /** The next batch, waiting for one; null when the waiting thread is interrupted. */
  public DataArchivalBatch getCopierEntry() {
    try {
      return copierQueue.take();
    } catch (InterruptedException e) {
      oLog.warn("Interrupted while waiting for the next copier batch");
      Thread.currentThread().interrupt();
      return null;
    }
  }
}
