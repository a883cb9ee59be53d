/*
 * Handles critical-error notifications by logging the carried error and answering FAILURE under
 * the test name CriticalError.
 */
package com.lanritec.platform.pegamanagement.healthmonitor.notifications.internal;

import com.lanritec.pegarules.management.healthmonitor.HealthCheckResponse;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.platform.pegamanagement.healthmonitor.notifications.HealthNotificationListener;

/**
 * A critical error fails the node's health: the failure is recorded as N_CriticalError.
 */
public class CriticalErrorNotificationListener extends HealthNotificationListener<CriticalErrorNotification> {
    private static final LogHelper oLog = new LogHelper(CriticalErrorNotificationListener.class);

    @Override
    public HealthCheckResponse.Status executeOnEvent(CriticalErrorNotification aEvent) {
        oLog.error(aEvent.getError(), "Critical error reported to the health monitor");
        // No condition is checked, so every notification of this class yields FAILURE, whatever
        // error it carries.
        return HealthCheckResponse.Status.FAILURE;
    }

    @Override
    public String getTestName() {
        return "CriticalError";
    }
}
