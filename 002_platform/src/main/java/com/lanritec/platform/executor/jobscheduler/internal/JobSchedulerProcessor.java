/*
 * Adapts a JobScheduleConfig to the scheduler's Job interface. The job's id is the rule's purpose
 * name. Each execute call obtains an async requestor, builds a fresh ActivityProcessor around it
 * with the activity executor, session provider, performance counters and post-execution handlers,
 * and runs it. The requestor's database work is committed when the run returns and rolled back if
 * it throws.
 */
package com.lanritec.platform.executor.jobscheduler.internal;

import com.lanritec.pegarules.session.external.PRSessionProviderForModules;
import com.lanritec.pegarules.session.external.mgmt.IPRThread;
import com.lanritec.platform.executor.PostExecutionHandler;
import com.lanritec.platform.executor.jobscheduler.internal.config.JobScheduleConfig;
import com.lanritec.platform.executor.jobscheduler.internal.execution.JSExecutionContext;
import com.lanritec.platform.executor.jobscheduler.scheduler.Job;

/**
 * The job of a job scheduler rule: each run runs the rule's activity through an ActivityProcessor on
 * an async requestor.
 */
public class JobSchedulerProcessor implements Job {
    private final JobScheduleConfig config;
    private final ActivityExecutor executor;
    private final PRSessionProviderForModules sessionProvider;
    private final JobSchedulerDependencies dependencies;
    private final Iterable<PostExecutionHandler<JSExecutionContext>> postHandlers;

    public JobSchedulerProcessor(JobScheduleConfig aConfig, ActivityExecutor aExecutor, PRSessionProviderForModules aSessionProvider,
            JobSchedulerDependencies aDependencies, Iterable<PostExecutionHandler<JSExecutionContext>> aPostHandlers) {
        config = aConfig;
        executor = aExecutor;
        sessionProvider = aSessionProvider;
        dependencies = aDependencies;
        postHandlers = aPostHandlers;
    }

    @Override
    public String getId() {
        // The id comes from pyPurpose, so two configs with the same purpose give the same id.
        return config.getName();
    }

    @Override
    public void execute() {
        // The condition always returns true, so the task always runs, and the value run returns is
        // discarded. The requestor's thread is cast to IPRThread before it is handed to
        // ActivityProcessor.
        dependencies.getAsyncRequestorUtils().executeInAsyncRequestor(thread -> new ActivityProcessor(config, executor, sessionProvider,
                dependencies.getPALService(), (IPRThread) thread, postHandlers).run(null, null, null, null, null), thread -> true);
    }

    @Override
    public String toString() {
        return "JobSchedulerProcessor[" + config.getName() + "]";
    }
}
