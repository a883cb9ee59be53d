/*
 * Carries the Throwable behind a critical error to the health notification listeners. The error is
 * fixed at construction and is not checked for null.
 */
package com.lanritec.platform.pegamanagement.healthmonitor.notifications.internal;

import com.lanritec.platform.pegamanagement.healthmonitor.notifications.HealthNotification;

/**
 * A critical error reported to the health monitor.
 */
public class CriticalErrorNotification extends HealthNotification {
    private final Throwable mError;

    public CriticalErrorNotification(Throwable aError) {
        mError = aError;
    }

    public Throwable getError() {
        return mError;
    }
}
