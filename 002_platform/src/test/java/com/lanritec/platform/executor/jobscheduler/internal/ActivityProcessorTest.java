/*
 * Tests ActivityProcessor with a stub activity registered on the engine thread and a recording
 * post-execution handler. config builds a job scheduler rule for class Data-Job5 with one Region
 * parameter and wraps it in a JobScheduleConfig. processor wires that config with a fresh activity
 * executor, the session provider and the recording handler. The stub activity records its page
 * class and Region, and it throws when Region is fail. The tests check that handlers run after
 * both successful and failed runs, and that failures surface as JobExecutionException with the
 * original cause kept.
 */
package com.lanritec.platform.executor.jobscheduler.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.generator.RuleNotFoundException;
import com.lanritec.pegarules.session.external.PRSessionProviderForModules;
import com.lanritec.pegarules.session.external.mgmt.IPRThread;
import com.lanritec.platform.PlatformModule;
import com.lanritec.platform.environment.nodeclassification.NodeClassification;
import com.lanritec.platform.executor.PostExecutionHandler;
import com.lanritec.platform.executor.jobscheduler.internal.config.JobScheduleConfig;
import com.lanritec.platform.executor.jobscheduler.internal.execution.JSExecutionContext;
import com.lanritec.platform.executor.jobscheduler.pattern.RecurrencePatternFactory;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobExecutionException;
import com.lanritec.stubs.engine.EngineThread;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** JOB-5: ActivityProcessor runs the job's activity, then its post-execution handlers. */
class ActivityProcessorTest {
    private Injector injector;
    private EngineThread thread;
    /**
     * Every execution context handed to the handler, in call order. The tests count these to show
     * one handler call per execution.
     */
    private final List<JSExecutionContext> handled = new ArrayList<>();
    /**
     * One entry of page class and Region for each time the stub activity runs.
     */
    private final List<String> seen = new ArrayList<>();

    @BeforeEach
    void start() throws Exception {
        // A thread from an earlier test may hold uncommitted work, so it is rolled back before a
        // new thread takes its place.
        PRThread previous = ThreadContainer.get();
        if (previous != null) {
            previous.getDatabase().rollback();
        }
        injector = Guice.createInjector(new PlatformModule());
        thread = (EngineThread) injector.getInstance(PRThread.class);
        ThreadContainer.set(thread);
        // The stub is looked up by this name when the job runs. The IllegalStateException it
        // throws for Region fail is the cause the failure test expects.
        thread.getActivities().register("Job5Activity", (aThread, aPage, aParams) -> {
            seen.add(aPage.getString("pxObjClass") + " " + aParams.getString("Region"));
            if ("fail".equals(aParams.getString("Region"))) {
                throw new IllegalStateException("activity failed");
            }
            return "ran";
        });
    }

    @AfterEach
    void stop() throws Exception {
        // Rolls back whatever the test saved, such as the activity rule, before the next test
        // builds its own thread.
        thread.getDatabase().rollback();
    }

    private JobScheduleConfig config(String aActivity, String aRegion) throws Exception {
        ClipboardPage rule = thread.createPage("Rule-Async-JobScheduler", "");
        rule.putString("pyPurpose", "Job5");
        rule.putString("pyIsEnabled", "true");
        rule.putString("pyClassName", "Data-Job5");
        rule.putString("pyActivityName", aActivity);
        rule.putString("pyAccessGroup", "Job5:Admins");
        rule.putString("pyScheduleName", "Startup");
        ClipboardPage parameter = thread.createPage("Embed-Param", "");
        parameter.putString("pyName", "Region");
        parameter.putString("pyValue", aRegion);
        // The Region value the stub reads comes from this embedded parameter page in
        // pyActivityParameters.
        rule.getProperty("pyActivityParameters").add(parameter);
        return new JobScheduleConfig(rule, injector.getInstance(RecurrencePatternFactory.class), injector.getInstance(NodeClassification.class),
                new JobSchedulerAlertService());
    }

    private ActivityProcessor processor(JobScheduleConfig aConfig) {
        PostExecutionHandler<JSExecutionContext> recorder = handled::add;
        return new ActivityProcessor(aConfig, new ActivityExecutor(null), injector.getInstance(PRSessionProviderForModules.class),
                new JobSchedulerPALService(), thread, List.of(recorder));
    }

    @Test
    void runsTheActivityWithItsPagesThenTheHandlers() throws Exception {
        // The activity's rule gives the run its ruleset.
        ClipboardPage activity = thread.createPage("Rule-Obj-Activity", "");
        activity.putString("pyClassName", "Data-Job5");
        activity.putString("pyActivityName", "Job5Activity");
        activity.putString("pyRuleSet", "Job5Rules");
        // Saving the activity rule is what gives the execution context its ruleset, checked below
        // as Job5Rules.
        thread.getDatabase().save(activity, false, true);

        // No context is bound before execute, and the thread itself is bound afterwards, so
        // execute leaves the thread as the current context.
        assertNull(thread.retrieveContext());
        processor(config("Job5Activity", "EMEA")).execute();

        assertEquals(List.of("Data-Job5 EMEA"), seen);
        assertEquals(1, handled.size());
        JSExecutionContext context = handled.get(0);
        // The context the handler received reports success and is already closed when inspected.
        assertTrue(context.isCompletedSuccessfully());
        assertTrue(context.isClosed());
        assertEquals(thread, thread.retrieveContext());
        assertEquals("Job5Rules", context.getActivityExecutionConfig().getActivityExecutionContext().getRuleSet());
        // The access group is taken from the rule's pyAccessGroup.
        assertEquals("Job5:Admins", context.getActivityExecutionConfig().getAccessGroup());
    }

    @Test
    void aFailedActivityStillRunsTheHandlers() throws Exception {
        // The activity's IllegalStateException is kept as the cause. The handler still ran once,
        // with a context marked unsuccessful and closed.
        JobExecutionException failed = assertThrows(JobExecutionException.class, () -> processor(config("Job5Activity", "fail")).execute());
        assertInstanceOf(IllegalStateException.class, failed.getCause());
        assertEquals(1, handled.size());
        assertFalse(handled.get(0).isCompletedSuccessfully());
        assertTrue(handled.get(0).isClosed());

        // An activity that cannot be found fails the same way, naming the activity; the engine's run wraps it.
        JobExecutionException missing = assertThrows(JobExecutionException.class, () -> processor(config("NoSuchActivity", "x")).execute());
        assertInstanceOf(RuleNotFoundException.class, missing.getCause());
        // The message includes the missing activity's name, and the handler count rises to two.
        assertTrue(missing.getMessage().contains("NoSuchActivity"));
        assertEquals(2, handled.size());
        // Calling run directly with all null arguments throws PRRuntimeException rather than
        // JobExecutionException. The handler still runs, bringing the count to three.
        assertThrows(PRRuntimeException.class, () -> processor(config("NoSuchActivity", "x")).run(null, null, null, null, null));
        assertEquals(3, handled.size());
        // Without the activity's rule the run has no ruleset.
        assertNull(handled.get(2).getActivityExecutionConfig().getActivityExecutionContext().getRuleSet());
    }
}
