package com.lanritec.platform.serviceregistry;

/**
 * Whether a part of the registry works; the health monitor runs it as one of its checks.
 */
public interface HealthCheck extends com.lanritec.pegarules.management.healthmonitor.HealthCheck {
    boolean isHealthy();
}
