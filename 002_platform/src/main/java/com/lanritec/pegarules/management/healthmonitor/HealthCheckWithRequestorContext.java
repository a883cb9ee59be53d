package com.lanritec.pegarules.management.healthmonitor;

import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.session.external.mgmt.EngineRunnable;
import com.lanritec.pegarules.session.external.mgmt.IPRRequestor;
import com.lanritec.pegarules.session.external.mgmt.IPRThread;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthMonitorService;

import java.util.HashMap;

/**
 * A health check whose task runs in the context of the node's requestor (the engine thread that
 * the node installs); the task's result becomes the response. Without an engine thread the check
 * fails.
 */
public abstract class HealthCheckWithRequestorContext implements HealthCheck {

    private final HealthMonitorService mMonitorService;

    protected HealthCheckWithRequestorContext(HealthMonitorService aMonitorService) {
        mMonitorService = aMonitorService;
    }

    protected HealthMonitorService getMonitorService() {
        return mMonitorService;
    }

    protected abstract EngineRunnable getHealthTask();

    protected abstract HealthCheckResponse prepareResponseResultOfTask(Object aResult);

    @Override
    public HealthCheckResponse execute() {
        PRThread thread = ThreadContainer.get();
        if (!(thread instanceof IPRThread) || !(((IPRThread) thread).getRequestor() instanceof IPRRequestor)) {
            return new HealthCheckResponse(HealthCheckResponse.Status.FAILURE, getName(), null,
                    "No requestor context to run the check in");
        }
        IPRRequestor requestor = (IPRRequestor) ((IPRThread) thread).getRequestor();
        return prepareResponseResultOfTask(getHealthTask().run(requestor, null, null, new Object[0], new HashMap<>()));
    }
}
