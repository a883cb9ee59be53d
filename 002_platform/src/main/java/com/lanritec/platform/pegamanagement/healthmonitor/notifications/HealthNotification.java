package com.lanritec.platform.pegamanagement.healthmonitor.notifications;

import com.lanritec.pegarules.management.healthmonitor.HealthCheckResponse;

/**
 * A health notification; the listener that handles it attaches the failed response to record.
 */
public abstract class HealthNotification {
    private volatile HealthCheckResponse mResponse;

    public HealthCheckResponse getResponse() {
        return mResponse;
    }

    public void setResponse(HealthCheckResponse aResponse) {
        mResponse = aResponse;
    }
}
