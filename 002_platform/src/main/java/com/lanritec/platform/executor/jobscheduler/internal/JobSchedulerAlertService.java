package com.lanritec.platform.executor.jobscheduler.internal;

import com.lanritec.pegarules.priv.LogHelper;

/**
 * Raises the job scheduler's alerts (to the alert log).
 */
public class JobSchedulerAlertService {
    private static final LogHelper oLog = new LogHelper("JobSchedulerAlerts");

    public void alert(String aJobName, String aMessage) {
        oLog.alert("Job Scheduler [%s]: %s", aJobName, aMessage);
    }
}
