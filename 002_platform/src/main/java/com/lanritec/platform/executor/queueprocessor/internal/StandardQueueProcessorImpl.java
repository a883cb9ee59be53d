/*
 * The standard queue processor, named by NAME. Its public enqueue validates the activity name,
 * then the registered config of this queue, then the message page against that config. Only then
 * does it pass on with the config's partition key. Its protected enqueue override only puts the
 * page in the deferred messages map it shares with its base class.
 */
package com.lanritec.platform.executor.queueprocessor.internal;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.EnqueueOperationConfig;
import com.lanritec.pegarules.pub.runtime.PublicAPI;
import com.lanritec.pegarules.session.external.PRSessionProviderForModules;
import com.lanritec.pegarules.session.external.mgmt.IPRThreadForModules;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorConfig;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorDataSetOperations;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorMessageFactory;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorRegistrar;

import java.util.List;
import java.util.Map;

/**
 * The standard queue processor (pzStandardProcessor): each message names its activity; messages
 * wait in the transaction's deferred list until the commit queues them.
 */
class StandardQueueProcessorImpl extends AbstractQueueProcessor implements StandardQueueProcessorInternal {
  /**
   * Also the queue name given to the base class, so the config lookup below uses it.
   */
  static final String NAME = "pzStandardProcessor";

  StandardQueueProcessorImpl(IPRThreadForModules aThread, Map<String, List<ClipboardPage>> aDeferredMessages,
      QueueProcessorRegistrar aRegistrar, QueueProcessorDataSetOperations aDataSetOperations,
      PRSessionProviderForModules aSessionProvider, QueueProcessorMessageFactory aMessageFactory) {
    super(NAME, aThread, aDeferredMessages, aRegistrar, aSessionProvider, aMessageFactory);
  }

  @Override
  public String enqueue(String aActivityName, ClipboardPage aMessagePage, EnqueueOperationConfig aConfig) {
    // All three checks come before any message is deferred. The config is checked before
    // validateQueueItemPage uses it.
    validateActivityName(aActivityName);
    QueueProcessorConfig config = qpRegistrar.getQueueProcessorConfig(queueName);
    validateQueueProcessorConfig(queueName, config);
    validateQueueItemPage(aMessagePage, config);
    // The partition key comes from the registered config, not from the caller.
    return enqueue(aActivityName, aMessagePage, aConfig, config.getPartitionKey());
  }

  @Override
  protected void enqueue(String queueProcessorName, String partitionKey, PublicAPI tools,
      EnqueueOperationConfig config, ClipboardPage messagePage) {
    // The name, partition key, tools and config arguments are ignored here; nothing is written to
    // the queue at this point.
    addMessageToDeferredMap(messagePage);
  }
}
