package com.lanritec.platform.executor.queueprocessor;

/**
 * A queue processor as it is registered: the activity that processes its messages, the message
 * property its queue is partitioned by and whether its messages wait until a given time.
 */
public class QueueProcessorConfig {

  private final String activity;
  private final String partitionKey;
  private final boolean delayedQueue;

  public QueueProcessorConfig(String aActivity, String aPartitionKey, boolean aDelayedQueue) {
    activity = aActivity;
    partitionKey = aPartitionKey;
    delayedQueue = aDelayedQueue;
  }

  public String getActivity() {
    return activity;
  }

  public String getPartitionKey() {
    return partitionKey;
  }

  public boolean isDelayedQueue() {
    return delayedQueue;
  }
}
