package com.lanritec.platform.executor.jobscheduler.internal;

import com.lanritec.platform.executor.jobscheduler.internal.config.JobScheduleConfig;

import javax.inject.Singleton;

/**
 * Which jobs may be registered on this node: those applicable to its node types; while jobs are
 * disabled (an upgrade) only start-up jobs; and start-up jobs only in the first registration (or
 * for an ad hoc run).
 */
@Singleton
public class RegistrationEligibilityService {
    private volatile boolean jobsDisabled;

    public boolean areJobsDisabledExceptStartUpJobs() {
        return jobsDisabled;
    }

    public void disableJobs() {
        jobsDisabled = true;
    }

    public void enableJobs() {
        jobsDisabled = false;
    }

    public boolean isEligibleForRegistration(JobScheduleConfig aConfig, boolean aJobsRegisteredBefore) {
        if (!aConfig.isApplicableToThisNode()) {
            return false;
        }
        if (aConfig.isStartup()) {
            return !aJobsRegisteredBefore || aConfig.isAdhocRun();
        }
        return !jobsDisabled;
    }
}
