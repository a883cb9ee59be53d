package com.lanritec.platform.executor.jobscheduler.scheduler;

import com.lanritec.pegarules.priv.LogHelper;

/**
 * Constants shared by the job scheduler.
 */
public final class JobConstants {
    public static final LogHelper JOBSCHEDULER_LIFECYCLE_LOGGER = new LogHelper("JobScheduler");

    private JobConstants() {
    }
}
