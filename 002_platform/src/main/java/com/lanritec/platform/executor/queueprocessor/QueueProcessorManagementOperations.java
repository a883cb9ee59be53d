package com.lanritec.platform.executor.queueprocessor;

import com.lanritec.pegarules.pub.context.QueueProcessorManagementOperationsException;
import com.lanritec.pegarules.pub.runtime.PublicAPI;

/** Management of a queue processor's queue (its stream data set of messages). */
public interface QueueProcessorManagementOperations {
  /** The number of messages of the queue not yet processed. */
  long getLag(PublicAPI aTools, String aQueueProcessorName) throws QueueProcessorManagementOperationsException;

  /** Removes the queue's unprocessed messages; true when done. */
  boolean clearMessages(PublicAPI aTools, String aQueueProcessorName) throws QueueProcessorManagementOperationsException;
}
