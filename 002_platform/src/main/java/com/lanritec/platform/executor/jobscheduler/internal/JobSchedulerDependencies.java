/*
 * Bundles the collaborators of the job scheduler life cycle into one injected object, so that a
 * consumer such as JobSchedulerProcessor takes a single parameter. Every field is final and set
 * once in the constructor, and each getter returns its field unchanged. Callers must use the
 * getter names exactly as they are spelled, including getRuntimeDetailsprovider and
 * getregisteredJobs.
 */
package com.lanritec.platform.executor.jobscheduler.internal;

import com.lanritec.platform.executor.internal.config.ModeConfig;
import com.lanritec.platform.executor.internal.util.AsyncRequestorUtils;
import com.lanritec.platform.executor.jobscheduler.pattern.RecurrencePatternFactory;
import com.lanritec.platform.executor.jobscheduler.runtime.JobRuntimeDetailsProvider;
import com.lanritec.platform.executor.jobscheduler.scheduler.SchedulerService;

import javax.inject.Inject;

/**
 * What the job scheduler's life cycle needs: the singletons of the injector.
 */
public class JobSchedulerDependencies {
    private final SchedulerService scheduler;
    private final JobRuntimeDetailsProvider runtimeDetailsProvider;
    private final RegisteredJobs registeredJobs;
    private final ModeConfig modeConfig;
    private final RecurrencePatternFactory recurrencePatternFactory;
    private final JobSchedulerAlertService alertService;
    /**
     * This field is not injected. The constructor builds it around the same alert service instance
     * it receives, so registration-failure alerts and all other job scheduler alerts go through
     * one JobSchedulerAlertService.
     */
    private final JobSchedulerAlertLogger alertLogger;
    private final JobSchedulerOverrideInstanceService overrideInstanceService;
    private final JobSchedulerPALService palService;
    private final AsyncRequestorUtils asyncRequestorUtils;

    /**
     * The injector supplies all nine arguments. There are ten fields because alertLogger is
     * derived from aAlertService rather than passed in.
     */
    @Inject
    public JobSchedulerDependencies(SchedulerService aScheduler, JobRuntimeDetailsProvider aRuntimeDetailsProvider, RegisteredJobs aRegisteredJobs,
            ModeConfig aModeConfig, RecurrencePatternFactory aRecurrencePatternFactory, JobSchedulerAlertService aAlertService,
            JobSchedulerOverrideInstanceService aOverrideInstanceService, JobSchedulerPALService aPalService, AsyncRequestorUtils aAsyncRequestorUtils) {
        scheduler = aScheduler;
        runtimeDetailsProvider = aRuntimeDetailsProvider;
        registeredJobs = aRegisteredJobs;
        modeConfig = aModeConfig;
        recurrencePatternFactory = aRecurrencePatternFactory;
        alertService = aAlertService;
        alertLogger = new JobSchedulerAlertLogger(aAlertService);
        overrideInstanceService = aOverrideInstanceService;
        palService = aPalService;
        asyncRequestorUtils = aAsyncRequestorUtils;
    }

    public SchedulerService getJobScheduler() {
        return scheduler;
    }

    public JobRuntimeDetailsProvider getRuntimeDetailsprovider() {
        return runtimeDetailsProvider;
    }

    public RegisteredJobs getregisteredJobs() {
        return registeredJobs;
    }

    public ModeConfig getModeConfig() {
        return modeConfig;
    }

    public RecurrencePatternFactory getRecurrencePatternFactory() {
        return recurrencePatternFactory;
    }

    public JobSchedulerAlertService getAlertService() {
        return alertService;
    }

    public JobSchedulerAlertLogger getAlertLogger() {
        return alertLogger;
    }

    public JobSchedulerOverrideInstanceService getJobSchedulerOverrideInstanceService() {
        return overrideInstanceService;
    }

    /**
     * These are the counters that JobSchedulerProcessor hands to each ActivityProcessor it builds.
     */
    public JobSchedulerPALService getPALService() {
        return palService;
    }

    /**
     * JobSchedulerProcessor.execute runs each job run through this, so a run takes a requestor
     * from the named provider and its database work is committed on return or rolled back on
     * failure.
     */
    public AsyncRequestorUtils getAsyncRequestorUtils() {
        return asyncRequestorUtils;
    }
}
