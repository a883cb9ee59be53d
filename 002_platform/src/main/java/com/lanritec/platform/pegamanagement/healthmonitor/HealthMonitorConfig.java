package com.lanritec.platform.pegamanagement.healthmonitor;

import java.util.List;

/**
 * The health monitor's settings (monitor/health/*) and the node facts it reports.
 */
public interface HealthMonitorConfig {
    int getHealthDaemonSleepTime();

    int getHealthCheckTimeoutInterval();

    int getHealthStatusExpiryInterval();

    List<String> getHealthMonitorChecksToBeDisabled();

    String getNodeId();

    List<String> getNodeTypesEnabledOnCurrentNode();

    int getHealthCheckParallelThreads(int aNoOfChecks);

    int getMinParallelThreads();

    int getMaxParallelThreads();
}
