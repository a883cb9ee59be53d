package com.lanritec.platform.executor.queueprocessor;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.runtime.PublicAPI;

/**
 * Writes messages to the stream data set of their queue.
 */
public interface QueueProcessorDataSetOperations {
  void queueToDataSet(String aQueueName, String aPartitionKey, PublicAPI aTools, ClipboardPage[] aMessages);
}
