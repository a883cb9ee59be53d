/*
 * Enqueues a message on a registered dedicated queue processor. The public enqueue looks up the
 * config by queue name, validates the config and the message page, and then calls the inherited
 * enqueue with the registered activity, the page, the enqueue config and the registered partition
 * key. The protected enqueue hook is overridden to add the page to the deferred messages instead
 * of writing it anywhere.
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
 * A dedicated queue processor: its registered activity processes each message; messages wait in
 * the transaction's deferred list until the commit queues them.
 */
class DedicatedQueueProcessorImpl extends AbstractQueueProcessor implements DedicatedQueueProcessorInternal {

  DedicatedQueueProcessorImpl(String aQueueName, IPRThreadForModules aThread, Map<String, List<ClipboardPage>> aDeferredMessages,
      QueueProcessorRegistrar aRegistrar, QueueProcessorDataSetOperations aDataSetOperations,
      PRSessionProviderForModules aSessionProvider, QueueProcessorMessageFactory aMessageFactory) {
    super(aQueueName, aThread, aDeferredMessages, aRegistrar, aSessionProvider, aMessageFactory);
  }

  @Override
  public String enqueue(ClipboardPage aMessagePage, EnqueueOperationConfig aConfig) {
    // The registrar returns null for an unknown or null name, and the config is validated before
    // its activity and partition key are read below.
    QueueProcessorConfig config = qpRegistrar.getQueueProcessorConfig(queueName);
    validateQueueProcessorConfig(queueName, config);
    validateQueueItemPage(aMessagePage, config);
    // The activity and partition key always come from the registration; the caller cannot choose
    // either.
    return enqueue(config.getActivity(), aMessagePage, aConfig, config.getPartitionKey());
  }

  @Override
  protected void enqueue(String queueProcessorName, String partitionKey, PublicAPI tools,
      EnqueueOperationConfig config, ClipboardPage messagePage) {
    // The queue name, partition key, tools and enqueue config are ignored here; only the page is
    // kept.
    addMessageToDeferredMap(messagePage);
  }
}
