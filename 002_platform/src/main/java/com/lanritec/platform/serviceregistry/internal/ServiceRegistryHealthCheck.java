/*
 * Reports the registry as healthy exactly while the heartbeat says it is, and turns that state
 * into a response for the health monitor.
 */
package com.lanritec.platform.serviceregistry.internal;

import com.lanritec.pegarules.management.healthmonitor.HealthCheckResponse;
import com.lanritec.platform.serviceregistry.HealthCheck;
import com.lanritec.platform.serviceregistry.internal.database.tasks.Heartbeat;

import javax.inject.Inject;

/**
 * The registry is healthy while its heartbeat is.
 */
public class ServiceRegistryHealthCheck implements HealthCheck {
    private final Heartbeat heartbeat;

    @Inject
    public ServiceRegistryHealthCheck(Heartbeat aHeartbeat) {
        heartbeat = aHeartbeat;
    }

    @Override
    public boolean isHealthy() {
        return heartbeat.isHealthy();
    }

    @Override
    public String getName() {
        return "Service-Registry-Check";
    }

    @Override
    public HealthCheckResponse execute() {
        // isHealthy is read once per call, so the status and the texts always agree; a success
        // carries no action or message, while a failure suggests "restart" and says the heartbeat
        // fails.
        return isHealthy() ? new HealthCheckResponse(HealthCheckResponse.Status.SUCCESS, getName(), null, null)
                : new HealthCheckResponse(HealthCheckResponse.Status.FAILURE, getName(), "restart",
                        "The service registry heartbeat fails");
    }
}
