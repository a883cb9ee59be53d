package com.lanritec.platform.pegamanagement.healthmonitor.internal.exception;

/**
 * A health check that cannot be registered.
 */
public class HealthCheckRegistrationException extends RuntimeException {
    public HealthCheckRegistrationException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }
}
