package com.lanritec.platform.executor.queueprocessor;

/**
 * Queued work that cannot be handed to its queue.
 */
public class AsyncProcessorException extends RuntimeException {
  public AsyncProcessorException(String aMessage) {
    super(aMessage);
  }
}
