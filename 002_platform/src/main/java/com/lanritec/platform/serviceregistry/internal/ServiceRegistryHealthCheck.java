package com.lanritec.platform.serviceregistry.internal;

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
}
