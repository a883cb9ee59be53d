package com.lanritec.platform.pegamanagement.healthmonitor;

/**
 * The health monitor: started and stopped with the node; answers the node's health.
 */
public interface HealthMonitorService {
    void initialize();

    void destroy();

    HealthStatus getHealthStatus();
}
