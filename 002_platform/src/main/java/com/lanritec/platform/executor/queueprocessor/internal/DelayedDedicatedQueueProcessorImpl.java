/*
 * Extends the dedicated processor so that deferred messages become scheduled delayed items when
 * the transaction commits. Each enqueue lets the base class defer the page, then records the
 * page's pzMessageID under the current database transaction name. Commit hands the deferred
 * messages to DelayedQueueProcessorOperations.schedule and then clears the deferred messages and
 * both id lists for that transaction. Rollback clears the same state without writing anything. The
 * transaction name is read afresh on each call, so commit and rollback must run while the
 * transaction of the enqueues they settle is still current.
 */
package com.lanritec.platform.executor.queueprocessor.internal;

import com.lanritec.pegarules.data.external.access.EngineDatabase;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.EnqueueOperationConfig;
import com.lanritec.pegarules.pub.runtime.PublicAPI;
import com.lanritec.pegarules.session.external.PRSessionProviderForModules;
import com.lanritec.pegarules.session.external.mgmt.IPRThreadForModules;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorMessageFactory;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorRegistrar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A delayed dedicated queue processor: its messages become scheduled items
 * (System-Message-QueueProcessor-DelayedItem) at the commit of the transaction; the ids of the
 * items it will write (and delete) in the open transaction are kept by transaction name.
 */
class DelayedDedicatedQueueProcessorImpl extends DedicatedQueueProcessorImpl {
  private final DelayedQueueProcessorOperations operations;
  private final Map<String, List<String>> deferredUpdateItems;
  private final Map<String, List<String>> deferredDeleteItems;

  DelayedDedicatedQueueProcessorImpl(String aQueueName, IPRThreadForModules aThread, Map<String, List<ClipboardPage>> aDeferredMessages,
      QueueProcessorRegistrar aRegistrar, DelayedQueueProcessorOperations aOperations,
      PRSessionProviderForModules aSessionProvider, QueueProcessorMessageFactory aMessageFactory) {
    // The short constructor gives this processor fresh, private id maps; the long one lets callers
    // supply shared maps.
    this(aQueueName, aThread, aDeferredMessages, aRegistrar, aOperations, new HashMap<>(), new HashMap<>(), aSessionProvider, aMessageFactory);
  }

  DelayedDedicatedQueueProcessorImpl(String aQueueName, IPRThreadForModules aThread, Map<String, List<ClipboardPage>> aDeferredMessages,
      QueueProcessorRegistrar aRegistrar, DelayedQueueProcessorOperations aOperations,
      Map<String, List<String>> aDeferredUpdateItems, Map<String, List<String>> aDeferredDeleteItems,
      PRSessionProviderForModules aSessionProvider, QueueProcessorMessageFactory aMessageFactory) {
    // Passes null as the data set operations, because messages reach storage through operations at
    // commit instead.
    super(aQueueName, aThread, aDeferredMessages, aRegistrar, null, aSessionProvider, aMessageFactory);
    operations = aOperations;
    deferredUpdateItems = aDeferredUpdateItems;
    deferredDeleteItems = aDeferredDeleteItems;
  }

  private String transactionName() {
    // The cast expects the thread's database to be an EngineDatabase; any other type throws
    // ClassCastException.
    return ((EngineDatabase) prThread.getDatabase()).getCurrentTransactionName();
  }

  @Override
  protected void enqueue(String queueProcessorName, String partitionKey, PublicAPI tools,
      EnqueueOperationConfig config, ClipboardPage messagePage) {
    super.enqueue(queueProcessorName, partitionKey, tools, config, messagePage);
    // The list is created on a transaction's first enqueue, so two enqueues in transaction T
    // record [id1, id2] under T.
    deferredUpdateItems.computeIfAbsent(transactionName(), name -> new ArrayList<>()).add(messagePage.getString("pzMessageID"));
  }

  List<String> getDeferredUpdateItems() {
    // Returns null rather than an empty list when the current transaction has enqueued nothing.
    return deferredUpdateItems.get(transactionName());
  }

  List<String> getDeferredDeleteItems() {
    // Likewise returns null when no ids are recorded for the current transaction.
    return deferredDeleteItems.get(transactionName());
  }

  /** Writes the transaction's messages as scheduled items (in the transaction that commits). */
  void commit() {
    // If schedule throws, the lines below never run, so the deferred messages and id lists stay in
    // place.
    operations.schedule(queueName, getDeferredMessages(), prThread.getPublicAPI());
    removeDeferredMessages();
    // Only the current transaction's entries are removed; other transactions keep theirs.
    deferredUpdateItems.remove(transactionName());
    deferredDeleteItems.remove(transactionName());
  }

  void rollback() {
    // The deferred messages are discarded without any item being written.
    removeDeferredMessages();
    deferredUpdateItems.remove(transactionName());
    deferredDeleteItems.remove(transactionName());
  }
}
