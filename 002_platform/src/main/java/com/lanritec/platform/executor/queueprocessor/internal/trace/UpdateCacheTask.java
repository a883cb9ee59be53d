package com.lanritec.platform.executor.queueprocessor.internal.trace;

import com.lanritec.platform.remoteexecution.Task;

/**
 * Announces a trace request to a node: the node keeps the key in its local cache, so the next
 * item of that key it processes claims the trace.
 */
class UpdateCacheTask implements Task<String, Boolean> {
    private final String tracerKey;

    UpdateCacheTask(String aTracerKey) {
        tracerKey = aTracerKey;
    }

    @Override
    public Boolean execute() {
        TraceRequestRegistrar.getLocalCache().put(tracerKey, tracerKey);
        return Boolean.TRUE;
    }
}
