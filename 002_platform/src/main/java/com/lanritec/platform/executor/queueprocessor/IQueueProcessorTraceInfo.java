package com.lanritec.platform.executor.queueprocessor;

import java.io.Serializable;

/**
 * A trace request of a queue processor as the cluster shares it: who asked (the source requestor),
 * what is traced (the key) and, once a node takes an item, the node and requestor that process it.
 */
public interface IQueueProcessorTraceInfo extends Serializable {
    String getSourceRequestor();

    String getTraceKey();

    String getTargetNodeID();

    void setTargetNodeID(String aNodeID);

    String getTargetRequestor();

    void setTargetRequestor(String aRequestorID);
}
