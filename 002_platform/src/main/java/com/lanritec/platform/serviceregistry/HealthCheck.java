package com.lanritec.platform.serviceregistry;

/**
 * Whether a part of the registry works.
 */
public interface HealthCheck {
    boolean isHealthy();
}
