package com.lanritec.platform.executor.queueprocessor;

/**
 * Starts the wrapper page of a queue processor message.
 */
public class QueueProcessorMessageFactory {

  public QueueProcessorMessageBuilder create(String aQueueProcessorName, String aMessageId) {
    return new QueueProcessorMessageBuilder(aQueueProcessorName, aMessageId);
  }
}
