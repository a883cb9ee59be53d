/*
 * Declares queue processor tracing: starting a trace under a tracer key, stopping a requestor's
 * trace and finding the requestor a key is traced for.
 */
package com.lanritec.platform.executor.queueprocessor.internal.trace;

import com.lanritec.pegarules.pub.TimeCounter;
import com.lanritec.pegarules.pub.context.QueueProcessorTraceException;
import com.lanritec.platform.executor.queueprocessor.IQueueProcessorTraceInfo;

public interface IQueueProcessorTraceManager {
    String trace(String tracerKey, IQueueProcessorTraceInfo traceInfo, TimeCounter counter) throws QueueProcessorTraceException;

    void stopTraceRequest(String requestorID);

    String getSourceRequestorIDToTraceIfApplicable(String key, String currentNodeID, String currentRequestorID);
}
