/*
 * Runs one job scheduler activity on a given engine thread and reports the outcome. The engine
 * calls run, which calls execute. execute builds the execution config and context, makes sure the
 * thread has a context, runs the activity through the executor and marks success. Once the context
 * exists, the finally block passes it to the post-execution handlers whatever the outcome.
 * Failures are logged and rethrown as JobExecutionException, which run wraps in
 * PRRuntimeException.
 */
package com.lanritec.platform.executor.jobscheduler.internal;

import com.lanritec.pegarules.common.PREngineProvider;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.pub.PRException;
import com.lanritec.pegarules.pub.PRRuntimeError;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.pub.generator.RuleNotFoundException;
import com.lanritec.pegarules.session.external.PRSessionProviderForModules;
import com.lanritec.pegarules.session.external.mgmt.EngineRunnable;
import com.lanritec.pegarules.session.external.mgmt.IPRRequestor;
import com.lanritec.pegarules.session.external.mgmt.IPRThread;
import com.lanritec.platform.executor.PostExecutionHandler;
import com.lanritec.platform.executor.jobscheduler.internal.config.ActivityExecutionConfig;
import com.lanritec.platform.executor.jobscheduler.internal.config.JobScheduleConfig;
import com.lanritec.platform.executor.jobscheduler.internal.execution.JSExecutionContext;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobExecutionException;

import java.util.Map;
import java.util.Objects;

/**
 * Runs a job scheduler's activity on the current thread and then runs the post-execution handlers.
 */
public class ActivityProcessor implements EngineRunnable {

    private static final String VERSION="$Id$";
    private static final LogHelper oLog = new LogHelper("JobSchedulerLifecycle");


    private final ActivityExecutor executor;
    protected final IPRThread currentThread;
    private final JobScheduleConfig jsConfig;
    private final JobSchedulerPALService palService;
    private final PRSessionProviderForModules sessionProvider;
    private final Iterable<PostExecutionHandler<JSExecutionContext>> postHandlers;

    public ActivityProcessor(JobScheduleConfig jsConfig, ActivityExecutor executor, PRSessionProviderForModules sessionProvider, JobSchedulerPALService palService, IPRThread thread,
                             Iterable<PostExecutionHandler<JSExecutionContext>> postHandlers) {
        this.jsConfig = jsConfig;
        this.executor = executor;
        this.sessionProvider = sessionProvider;
        this.currentThread = thread;
        this.palService = palService;
        // Only the handler list is null-checked here; an empty list means nothing runs after
        // execution.
        this.postHandlers = Objects.requireNonNull(postHandlers);
    }

    /**
     * The config and context are built before the try, so an exception while constructing them
     * skips the post-execution handlers. Try-with-resources closes the context before the catch
     * and finally blocks run, so handlers always receive an already closed context. Its success
     * flag is set only when the activity returned normally.
     */
    public void execute() {
        ActivityExecutionConfig activityExecutionConfig = new ActivityExecutionConfig(this.jsConfig, this.currentThread);
        JSExecutionContext context = new JSExecutionContext(this.jsConfig, activityExecutionConfig, this.palService, this.currentThread);
        try (JSExecutionContext ctx = context) {
            // A thread with no context first gets one through the session provider; a thread that
            // already has a context keeps it.
            if (currentThread.retrieveContext() == null) {
                this.sessionProvider.getInitialExecutable(this.currentThread);
            }
            executeActivity(activityExecutionConfig);
            // Reached only if executeActivity returned without throwing, so a failed run leaves
            // the context unmarked.
            ctx.setCompletedSuccessfully();

        } catch (RuleNotFoundException e) {
            throwAsJobExecutionException(e);
        } catch (Exception e) {
            oLog.error(e, "Activity execution failed for Jobscheduler '%s'", jsConfig.getName());
            throw new JobExecutionException("Unable to execute the Activity", e);
        } finally {
            runPostExecutionHandlers(context);
        }
    }

    private void executeActivity(ActivityExecutionConfig activityExecutionConfig) throws PRException {
        logActivityExecutionInitialized();
        executor.executeActivity(this.jsConfig, activityExecutionConfig);
        logActivityExecutionFinished();

    }

    private void logActivityExecutionFinished() {
        oLog.info("Activity execution finished for Jobscheduler '%s'", jsConfig.getName());
    }

    private void logActivityExecutionInitialized() {
        // When the system runtime context flag is set, the log shows the fixed label instead of
        // the configured access group.
        oLog.info("Activity execution initiated for Jobscheduler '%s' with accessgroup: %s",
                jsConfig.getName(),
                jsConfig.isUseSystemRuntimeContext()? "System-Runtime-Context" : jsConfig.getAccessGroup());
    }

    private void runPostExecutionHandlers(JSExecutionContext context) {
        this.postHandlers.forEach((handler) -> handler.afterExecution(context));
    }

    /**
     * Logs the same message at error and debug level and then always throws, so a call to this
     * method never returns normally.
     */
    private void throwAsJobExecutionException(PRRuntimeError e) {
        String message = String.format("Unable to run activity: %s ,Class: %s ,Access Group: %s", jsConfig.getActivityName(),  jsConfig.getAssociatedClass(), jsConfig.getAccessGroup());
        oLog.error(message);
        oLog.debug(message);
        throw new JobExecutionException(message, e);
    }

    @Override
    public Object run(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo) {
        try {
            execute();
        } catch (JobExecutionException e) {
            throw new PRRuntimeException(e);
        } catch (Throwable th) {
            PREngineProvider.getManagement().getHealthMonitorService().processCriticalError(th);
            throw th;
        }
        return null;
    }
}
