package com.lanritec.platform.executor.jobscheduler;

/**
 * Registers the job scheduler rules of the rule base with the scheduler and administers them.
 */
public interface JobSchedulerLifeCycleManager {
    void registerJobSchedulers();

    void registerJobScheduler(String purpose);

    void scheduleAdhocJob(String purpose);

    void validateAndReRegisterAllJobSchedulers();

    void cancelJobScheduler(String pyPurpose);

    boolean startJob(String aJobName);

    void stopJob(String jobName);
}
