package com.lanritec.pegarules.session.external.mgmt;

import com.lanritec.pegarules.pub.context.DedicatedQueueProcessor;
import com.lanritec.pegarules.pub.context.StandardQueueProcessor;
import com.lanritec.pegarules.pub.database.DatabaseException;

import java.util.List;
import java.util.Map;

/**
 * A thread's queue processors and the messages it enqueued in its open transaction: they reach
 * their queues when the transaction commits and are dropped when it rolls back.
 */
public interface QueueProcessorMessageManager {
    DedicatedQueueProcessor getDedicatedQueueProcessor(String queueName);

    StandardQueueProcessor getStandardQueueProcessor();

    void commit();

    void rollback() throws DatabaseException;

    Map<String, List<byte[]>> getSerializedForm();

    void adoptSerializedForm(Map<String, List<byte[]>> serializedData);
}
