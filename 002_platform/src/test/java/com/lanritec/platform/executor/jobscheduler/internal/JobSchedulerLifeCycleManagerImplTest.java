/*
 * Runs the job scheduler lifecycle manager against real tables through SchedulerRig: rules are
 * saved and committed, then registered, started, stopped, cancelled and re-registered. A fake
 * activity named Job1Activity records every run in a shared list, and the scheduler threads fill
 * that list while the test polls it. Each test empties the rule and override tables and rolls back
 * in teardown. The pulse test feeds events to the listener directly and then through SystemPulse,
 * the way a node does.
 */
package com.lanritec.platform.executor.jobscheduler.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.platform.executor.jobscheduler.JobInformationProvider;
import com.lanritec.platform.executor.jobscheduler.JobSchedulerLifeCycleManager;
import com.lanritec.platform.executor.jobscheduler.runtime.JobRuntimeDetailsProvider;
import com.lanritec.platform.executor.jobscheduler.scheduler.internal.SchedulerRig;
import com.lanritec.platform.executor.systemruntimecontext.internal.SystemRuntimeContextManagerImpl;
import com.lanritec.stubs.engine.EngineThread;
import com.lanritec.stubs.engine.JdbcDataProvider;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.lanritec.pegarules.cluster.internal.SystemPulse;
import com.lanritec.platform.cluster.internal.ClusterProvider;
import com.lanritec.platform.executor.PulseEvent;
import com.lanritec.platform.executor.internal.PulseEventDispatcher;
import com.lanritec.platform.executor.jobscheduler.internal.eventservice.JobSchedulerPulseListener;
import com.lanritec.platform.executor.queueprocessor.AsyncProcessorException;
import com.lanritec.platform.messaging.util.LocalUUID;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** JOB-1 and JOB-2: job scheduler rules from the database registered, run and administered. */
class JobSchedulerLifeCycleManagerImplTest {
    private SchedulerRig rig;
    private EngineThread thread;
    /**
     * Scheduler threads append while the test thread reads, so a copy-on-write list is used.
     */
    private final List<String> runs = new CopyOnWriteArrayList<>();

    @BeforeEach
    void start() throws Exception {
        // A thread left current by an earlier test has its open work rolled back before a new rig
        // takes its place.
        PRThread previous = ThreadContainer.get();
        if (previous != null) {
            previous.getDatabase().rollback();
        }
        rig = new SchedulerRig();
        thread = (EngineThread) rig.get(PRThread.class);
        // Makes the rig's thread the one ThreadContainer.get returns while this test runs.
        ThreadContainer.set(thread);
        try (Connection connection = ((JdbcDataProvider) rig.get(PRDataProviderForModules.class)).connect();
                Statement statement = connection.createStatement()) {
            // Removes rules and overrides committed by earlier tests; otherwise
            // registerJobSchedulers would pick them up.
            statement.executeUpdate("DELETE FROM pr4_rule_async_jobscheduler");
            statement.executeUpdate("DELETE FROM pr_sys_jobscheduler_override");
        }
        // The default system runtime context exists, as on a node that started before.
        rig.get(SystemRuntimeContextManagerImpl.class).createDefaultSRCIfNeeded();
        // Records the page class and the "Batch" parameter; saveRule sets Batch to the purpose, so
        // one run of Job1Enabled adds "Data-Job1 Job1Enabled".
        thread.getActivities().register("Job1Activity", (aThread, aPage, aParams) -> {
            runs.add(aPage.getString("pxObjClass") + " " + aParams.getString("Batch"));
            return "ran";
        });
    }

    @AfterEach
    void stop() throws Exception {
        thread.getDatabase().rollback();
        rig.close();
    }

    /**
     * Saves and commits a rule that runs Job1Activity on Data-Job1 at an interval of 1; the commit
     * lets the manager read the rule when it registers.
     */
    static ClipboardPage saveRule(PRThread aThread, String aPurpose, boolean aEnabled) {
        ClipboardPage rule = aThread.createPage("Rule-Async-JobScheduler", "");
        rule.putString("pyPurpose", aPurpose);
        rule.putString("pyIsEnabled", String.valueOf(aEnabled));
        rule.putString("pyClassName", "Data-Job1");
        rule.putString("pyActivityName", "Job1Activity");
        rule.putString("pyAccessGroup", "Job1:Admins");
        rule.putString("pyScheduleName", "MultipleTimesDay");
        rule.putString("pyPattern.pyStartHour", "1");
        // Purposes starting with "Job2" get an interval of 1 hour, so they never run on their own
        // while a test lasts; their runs come only from ad hoc starts or pulses. Other purposes
        // use seconds.
        rule.putString("pyPattern.pyTimeUnitOptions", aPurpose.startsWith("Job2") ? "Hours" : "Seconds");
        ClipboardPage parameter = aThread.createPage("Embed-Param", "");
        parameter.putString("pyName", "Batch");
        parameter.putString("pyValue", aPurpose);
        rule.getProperty("pyActivityParameters").add(parameter);
        aThread.getDatabase().save(rule, false, true, true);
        aThread.getDatabase().commit();
        return rule;
    }

    @Test
    void registersTheEnabledRulesOfTheDatabaseAndRunsTheirActivities() throws Exception {
        saveRule(thread, "Job1Enabled", true);
        saveRule(thread, "Job1Disabled", false);

        rig.get(JobSchedulerLifeCycleManager.class).registerJobSchedulers();

        JobRuntimeDetailsProvider runtime = rig.get(JobRuntimeDetailsProvider.class);
        assertNotNull(runtime.getJobRunTimeByJobId("Job1Enabled"));
        assertNull(runtime.getJobRunTimeByJobId("Job1Disabled"));
        // Both rules are known; only the enabled one is scheduled.
        JobInformationProvider info = rig.get(JobInformationProvider.class);
        assertEquals(java.util.Set.of("JOB1ENABLED", "JOB1DISABLED"), info.getAllResolvedJobsInfo().keySet());
        assertFalse(info.isJobRuleStatusEnabled("Job1Disabled"));
        // Starting a disabled job schedules nothing and says so.
        assertFalse(rig.get(JobSchedulerLifeCycleManager.class).startJob("Job1Disabled"));
        assertNull(runtime.getJobRunTimeByJobId("Job1Disabled"));
        // The second interval is raised to 5 seconds: the first run comes after it.
        assertTrue(runs.isEmpty());
        // Polls every 100 ms for up to 150 tries (15 s) and stops at the first run, which is
        // enough to cover the 5-second first interval.
        for (int i = 0; i < 150 && runs.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(List.of("Data-Job1 Job1Enabled"), runs);
        assertTrue(info.getJobSummary("job1enabled").isPresent());
    }

    /**
     * Saves and commits an application with the given ruleset list and makes it current; calling
     * it again with a different list is the change that validateAndReRegisterAllJobSchedulers
     * reacts to.
     */
    private void application(String aRuleSets) {
        ClipboardPage app = thread.createPage("Rule-Application", "");
        app.putString("pzInsKey", "RULE-APPLICATION JOB2APP 01.01.01");
        app.putString("pyRuleSets", aRuleSets);
        thread.getDatabase().save(app, false, true, true);
        thread.getDatabase().commit();
        thread.setApplication("RULE-APPLICATION JOB2APP 01.01.01");
    }

    /**
     * Waits up to 100 × 50 ms (5 s) for the count, then asserts it exactly, so a surplus run also
     * fails.
     */
    private void awaitRuns(int aCount) throws InterruptedException {
        for (int i = 0; i < 100 && runs.size() < aCount; i++) {
            Thread.sleep(50);
        }
        assertEquals(aCount, runs.size());
    }

    @Test
    void administersOneJobAndReRegistersOnARuleSetListChange() throws Exception {
        application("Job2:01-01");
        saveRule(thread, "Job2Run", true);
        JobSchedulerLifeCycleManager manager = rig.get(JobSchedulerLifeCycleManager.class);
        JobRuntimeDetailsProvider runtime = rig.get(JobRuntimeDetailsProvider.class);

        manager.registerJobScheduler("Job2Run");
        assertNotNull(runtime.getJobRunTimeByJobId("Job2Run"));
        // Runs the job at once instead of waiting for the hourly pattern; this is the only source
        // of the one expected run.
        manager.scheduleAdhocJob("Job2Run");
        awaitRuns(1);

        manager.stopJob("Job2Run");
        assertNull(runtime.getJobRunTimeByJobId("Job2Run"));
        // Stopping a job that is already stopped throws.
        assertThrows(AsyncProcessorException.class, () -> manager.stopJob("Job2Run"));
        // A stopped job can be started again, and the name lookup ignores case.
        assertTrue(manager.startJob("job2run"));
        assertNotNull(runtime.getJobRunTimeByJobId("Job2Run"));
        manager.cancelJobScheduler("Job2Run");
        assertNull(runtime.getJobRunTimeByJobId("Job2Run"));
        // Once a job is cancelled, starting it throws, unlike after a stop.
        assertThrows(AsyncProcessorException.class, () -> manager.startJob("Job2Run"));

        // A rule added since is taken up only when the application's ruleset list changes.
        saveRule(thread, "Job2Later", true);
        // The ruleset list is unchanged, so the newly saved rule is not registered.
        manager.validateAndReRegisterAllJobSchedulers();
        assertNull(runtime.getJobRunTimeByJobId("Job2Later"));
        application("Job2:01-01,Job2Extra:01-01");
        manager.validateAndReRegisterAllJobSchedulers();
        assertNotNull(runtime.getJobRunTimeByJobId("Job2Later"));
        assertNotNull(runtime.getJobRunTimeByJobId("Job2Run"));
    }

    @Test
    void pulseEventsWithATypeAndPurposeReachTheManager() throws Exception {
        saveRule(thread, "Job2Pulse", true);
        rig.get(JobSchedulerLifeCycleManager.class).registerJobScheduler("Job2Pulse");
        JobSchedulerPulseListener listener = rig.get(JobSchedulerPulseListener.class);
        // An event that lacks either a type or a purpose is ignored; the 300 ms sleep gives a
        // wrongly dispatched run time to show up.
        listener.processPulseEvent(new PulseEvent(null, "Job2Pulse"));
        listener.processPulseEvent(new PulseEvent("RunNow", null));
        Thread.sleep(300);
        assertTrue(runs.isEmpty());

        // Through the system pulse, as the node registers the listener.
        SystemPulse pulse = rig.get(SystemPulse.class);
        // The pulse is given the local cluster member's UUID, so it can tell events this node sent
        // from events sent by others.
        pulse.initialize(new LocalUUID(rig.get(ClusterProvider.class).getLocalMember().getUUID()));
        pulse.addListener(new PulseEventDispatcher(listener));
        try {
            // a pulse for the remote nodes is not carried out on the node that sent it
            pulse.broadcastToRemoteNodes(List.of(new PulseEvent("RunNow", "Job2Pulse")));
            // A broadcast to all nodes includes the sender. After the one awaited run, the extra
            // sleep checks that no second run follows from the remote-only broadcast.
            pulse.broadcastToAllNodes(List.of(new PulseEvent("RunNow", "Job2Pulse")));
            awaitRuns(1);
            Thread.sleep(300);
            assertEquals(List.of("Data-Job1 Job2Pulse"), runs);
        } finally {
            // Shut down in finally so the pulse's threads do not outlive a failed assertion.
            pulse.shutdown();
        }
    }
}
