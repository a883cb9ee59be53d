/*
 * An unchecked indexer exception for queue failures, with or without a cause.
 */
package com.lanritec.platform.indexer.engine.error.exception;

/**
 * The indexing queues (queue processors) failed.
 */
public class QueueException extends IndexerException {

  public QueueException(String message) {
    super(message);
  }

  public QueueException(String message, Throwable cause) {
    super(message, cause);
  }
}
