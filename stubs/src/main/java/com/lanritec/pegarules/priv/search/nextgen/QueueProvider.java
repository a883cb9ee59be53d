// Stand-in for the engine's provider of the search's queues, handed on to the indexing notifications.
// The batch indexer's queue hands its messages to the dedicated queue processors of the current thread:
// pyBatchIndexClassesProcessor (a class whose keys are to be read) and pyBatchIndexProcessor (keys
// to index); each message is written at once.
package com.lanritec.pegarules.priv.search.nextgen;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.EnqueueOperationBuilder;
import com.lanritec.pegarules.pub.context.PRQueueException;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.QueueProcessorLockConfiguration;

public interface QueueProvider {
    /** The queue of the batch indexer's messages. */
    interface BatchIndexerQueue {
        /** Whether the queue is a queue processor's (else an agent's). */
        boolean isQueueProcessorQueue();

        void enqueueClassForKeyProcessing(PRThread aThread, ClipboardPage aMessage) throws PRQueueException;

        void enqueueItemToIndex(PRThread aThread, ClipboardPage aMessage) throws PRQueueException;
    }

    BatchIndexerQueue getBatchIndexerQueue();

    static QueueProvider getInstance() {
        return () -> new BatchIndexerQueue() {
            @Override
            public boolean isQueueProcessorQueue() {
                return true;
            }

            @Override
            public void enqueueClassForKeyProcessing(PRThread aThread, ClipboardPage aMessage) {
                enqueue(aThread, "pyBatchIndexClassesProcessor", aMessage);
            }

            @Override
            public void enqueueItemToIndex(PRThread aThread, ClipboardPage aMessage) {
                enqueue(aThread, "pyBatchIndexProcessor", aMessage);
            }

            private void enqueue(PRThread aThread, String aQueue, ClipboardPage aMessage) {
                try {
                    aThread.getDedicatedQueueProcessor(aQueue).enqueue(aMessage, new EnqueueOperationBuilder()
                            .withLockConfiguration(QueueProcessorLockConfiguration.getConfigForNoLock()).writeNow().build());
                    aThread.getDatabase().commit();
                } catch (RuntimeException e) {
                    throw new PRQueueException("Enqueuing to " + aQueue + " failed: " + e.getMessage());
                }
            }
        };
    }
}
