/*
 * Turns a failed job registration into an alert through JobSchedulerAlertService, keyed by the
 * job's purpose, with "Registration failed: " followed by the exception's toString as the message.
 */
package com.lanritec.platform.executor.jobscheduler.internal;

/**
 * Alerts of job schedulers that could not be registered.
 */
public class JobSchedulerAlertLogger {
    private final JobSchedulerAlertService alertService;

    public JobSchedulerAlertLogger(JobSchedulerAlertService aAlertService) {
        alertService = aAlertService;
    }

    public void logRegistrationFailureAlert(String aPurpose, Exception aCause) {
        alertService.alert(aPurpose, "Registration failed: " + aCause);
    }
}
