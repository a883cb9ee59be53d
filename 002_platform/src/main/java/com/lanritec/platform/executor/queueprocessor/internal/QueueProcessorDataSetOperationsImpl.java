package com.lanritec.platform.executor.queueprocessor.internal;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.runtime.PublicAPI;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorDataSetOperations;

/**
 * The queue of a processor is its stream data set: each message is written (in the thread's
 * transaction) to the messages of its queue, in order, with the partition its key gives.
 */
public class QueueProcessorDataSetOperationsImpl implements QueueProcessorDataSetOperations {

  @Override
  public void queueToDataSet(String aQueueName, String aPartitionKey, PublicAPI aTools, ClipboardPage[] aMessages) {
    for (ClipboardPage message : aMessages) {
      message.putString("pyQueueName", aQueueName);
      String partition = "";
      if (!StringUtils.isBlank(aPartitionKey)) {
        partition = message.getProperty("pzContent").getPageValue().getString(aPartitionKey.startsWith(".") ? aPartitionKey.substring(1) : aPartitionKey);
      }
      message.putString("pxPartitionKey", partition);
      aTools.getDatabase().save(message, false, false);
    }
  }
}
