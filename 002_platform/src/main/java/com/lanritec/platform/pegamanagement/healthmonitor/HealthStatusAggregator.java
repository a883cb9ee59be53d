package com.lanritec.platform.pegamanagement.healthmonitor;

import com.lanritec.pegarules.management.healthmonitor.HealthCheckResponse;

/**
 * Keeps the latest response of each health check and sums them up as the node's health.
 */
public interface HealthStatusAggregator {
    void recordStatus(HealthCheckResponse aHealthCheckResponse, boolean doesExpire);

    void recordStatus(HealthCheckResponse aHealthCheckResponse);

    boolean isHealthy();

    void removeMonitorResponse(String aTestName);

    HealthStatus getHealthStatus();
}
