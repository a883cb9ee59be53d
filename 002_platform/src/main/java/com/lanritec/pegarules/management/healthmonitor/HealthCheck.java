package com.lanritec.pegarules.management.healthmonitor;

/**
 * A health check that the health monitor runs each round: its name and one execution.
 */
public interface HealthCheck {
    String getName();

    HealthCheckResponse execute();
}
