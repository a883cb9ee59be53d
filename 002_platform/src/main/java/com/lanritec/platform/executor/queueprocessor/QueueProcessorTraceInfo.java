/*
 * Implements the trace request with the source requestor and trace key fixed at construction. The
 * target node and requestor stay null until their setters fill them in, and toString shows both
 * states.
 */
package com.lanritec.platform.executor.queueprocessor;

/**
 * The trace request of a source requestor for a key (a queue processor or queue item).
 */
public class QueueProcessorTraceInfo implements IQueueProcessorTraceInfo {
    private final String sourceRequestor;
    private final String traceKey;
    /**
     * Mutable, unlike the two fields above, because a node fills these in only once it takes the
     * item.
     */
    private String targetNodeID;
    private String targetRequestor;

    public QueueProcessorTraceInfo(String aSourceRequestor, String aTraceKey) {
        sourceRequestor = aSourceRequestor;
        traceKey = aTraceKey;
    }

    @Override
    public String getSourceRequestor() {
        return sourceRequestor;
    }

    @Override
    public String getTraceKey() {
        return traceKey;
    }

    @Override
    public String getTargetNodeID() {
        return targetNodeID;
    }

    @Override
    public void setTargetNodeID(String aNodeID) {
        targetNodeID = aNodeID;
    }

    @Override
    public String getTargetRequestor() {
        return targetRequestor;
    }

    @Override
    public void setTargetRequestor(String aRequestorID) {
        targetRequestor = aRequestorID;
    }

    @Override
    public String toString() {
        // For key QP1 from requestor R1 with no target yet, this gives
        // "QueueProcessorTraceInfo[QP1 from R1 on null/null]".
        return "QueueProcessorTraceInfo[" + traceKey + " from " + sourceRequestor + " on " + targetNodeID + "/" + targetRequestor + "]";
    }
}
