/*
 * Lets a requestor trace the next queue item handled for a key on any node in the cluster. trace
 * registers the request with TraceRequestRegistrar, then blocks, polling the registrar's task
 * until a processing node has filled in its node and requestor IDs. From those IDs it builds a
 * Tracer redirect URL. The processing side calls getSourceRequestorIDToTraceIfApplicable, which
 * claims a request cached on its node and returns the source requestor to trace for.
 */
package com.lanritec.platform.executor.queueprocessor.internal.trace;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Predicate;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.PollForUpdate;
import com.lanritec.pegarules.pub.TimeCounter;
import com.lanritec.pegarules.pub.context.QueueProcessorTraceException;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.executor.queueprocessor.IQueueProcessorTraceInfo;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class QueueProcessorTraceManager implements IQueueProcessorTraceManager {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static LogHelper oLog = new LogHelper("QueueProcessorTrace");
    
    private TraceRequestRegistrar traceRegistrar;
    /**
     * One second in milliseconds (1000), passed to every PollForUpdate built in trace.
     */
    private static Long unitTime = TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS);

    @Inject
    public QueueProcessorTraceManager (TraceRequestRegistrar traceRegistrar) {
        this.traceRegistrar = traceRegistrar;
    }

    @Override
    public String trace(String tracerKey, IQueueProcessorTraceInfo traceInfo, TimeCounter counter) throws QueueProcessorTraceException {

        oLog.debug("Requested trace for %s", tracerKey);
        // Registration is outside the try, so when it throws, the finally block does not run and
        // there is nothing of this call's to deregister.
        boolean traceRequestRegistered = traceRegistrar.registerTraceRequest(tracerKey, traceInfo);
        oLog.debug("Trace request registered for %s", tracerKey);

        IQueueProcessorTraceInfo updatedTracerInfo;
        try {

            // The poll task is the one registerTraceRequest stored for the source requestor, and
            // the counter is cast to a raw Predicate to bound how long polling goes on.
            PollForUpdate<IQueueProcessorTraceInfo> pollForUpdate = new PollForUpdate<IQueueProcessorTraceInfo>(traceRegistrar.getPollTask(traceInfo), (Predicate) counter, unitTime);
            updatedTracerInfo = pollForUpdate.execute();

            // A null result means polling ended without any node claiming the item; the exception
            // still passes through the finally, which clears the DMap entries for this request.
            if (updatedTracerInfo == null) {
                throw new QueueProcessorTraceException("No queue item found to trace");
            }

            oLog.debug("Trace request for %s has been answered", tracerKey);
            
            return constructTraceURL(updatedTracerInfo);

        } finally {
            if (traceRequestRegistered) {
                traceRegistrar.deregisterTraceRequest(tracerKey, traceInfo);                                
            }
        }
    }

    @Override
    public void stopTraceRequest(String requestorID) {
        
        traceRegistrar.checkAndStopOngoingRequest(requestorID);
        
    }  
    
    @VisibleForTesting
    String constructTraceURL(IQueueProcessorTraceInfo info) {
        // The target requestor and node ID are inserted raw into the percent-encoded Location
        // value, where %3D and %26 stand for = and & of the inner activity call.
        return "?pyActivity=RedirectAndRun&ThreadName=Tracer&bPurgeTargetThread=true&Location=pyActivity%3DData-TRACERSettings.pzStartTracerSession%26pzFromFrame%3Dtracer%26ConnectionID%3D"
                + info.getTargetRequestor() + "%26NodeID%3D" + info.getTargetNodeID()
                + "%26pzTraceAllRulesets%3Dtrue%26pzTraceAllEventTypes%3Dtrue";
    }

    @Override
    public String getSourceRequestorIDToTraceIfApplicable(String key, String currentNodeID, String currentRequestorID) {
        String sourceRequestor = null;

        oLog.debug("Item came for processing: %s", key);
        // The local cache check avoids a DMap lookup for every item; the registrar removes the key
        // from the cache whether or not its claim succeeds, so later items skip this branch until
        // the key is cached again.
        if (traceRegistrar.checkForTraceRequest(key)) {
            oLog.debug("Found a trace request in local cache: %s", key);
            sourceRequestor = traceRegistrar.updateTargetNodeIDAndRequestorID(key, currentNodeID, currentRequestorID);

            // A blank result means the request was already served by another node or the lock was
            // not obtained, so only a successful claim is logged here.
            if (oLog.isDebugEnabled() && !StringUtils.isBlank(sourceRequestor)) {
                oLog.debug("Trace request answered for %s", key);
            }
        }

        return sourceRequestor;
    }
}
