package com.lanritec.platform.executor.queueprocessor.internal.trace;

import com.lanritec.pegarules.pub.PollForUpdate;
import com.lanritec.platform.executor.queueprocessor.IQueueProcessorTraceInfo;

/**
 * The poll of one trace request: the request's trace info once a node has taken it, else null.
 */
class QueueProcessorPollTaskForTrace extends PollForUpdate.CancelableTask<IQueueProcessorTraceInfo> {
    private final String tracerKey;
    private final TraceRequestRegistrar registrar;

    QueueProcessorPollTaskForTrace(String aTracerKey, TraceRequestRegistrar aRegistrar) {
        tracerKey = aTracerKey;
        registrar = aRegistrar;
    }

    @Override
    public IQueueProcessorTraceInfo get() {
        return registrar.pollDMapForUpdate(tracerKey);
    }
}
