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

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** JOB-1 and JOB-2: job scheduler rules from the database registered, run and administered. */
class JobSchedulerLifeCycleManagerImplTest {
    private SchedulerRig rig;
    private EngineThread thread;
    private final List<String> runs = new CopyOnWriteArrayList<>();

    @BeforeEach
    void start() throws Exception {
        PRThread previous = ThreadContainer.get();
        if (previous != null) {
            previous.getDatabase().rollback();
        }
        rig = new SchedulerRig();
        thread = (EngineThread) rig.get(PRThread.class);
        ThreadContainer.set(thread);
        try (Connection connection = ((JdbcDataProvider) rig.get(PRDataProviderForModules.class)).connect();
                Statement statement = connection.createStatement()) {
            statement.executeUpdate("DELETE FROM pr4_rule_async_jobscheduler");
            statement.executeUpdate("DELETE FROM pr_sys_jobscheduler_override");
        }
        // The default system runtime context exists, as on a node that started before.
        rig.get(SystemRuntimeContextManagerImpl.class).createDefaultSRCIfNeeded();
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

    static ClipboardPage saveRule(PRThread aThread, String aPurpose, boolean aEnabled) {
        ClipboardPage rule = aThread.createPage("Rule-Async-JobScheduler", "");
        rule.putString("pyPurpose", aPurpose);
        rule.putString("pyIsEnabled", String.valueOf(aEnabled));
        rule.putString("pyClassName", "Data-Job1");
        rule.putString("pyActivityName", "Job1Activity");
        rule.putString("pyAccessGroup", "Job1:Admins");
        rule.putString("pyScheduleName", "MultipleTimesDay");
        rule.putString("pyPattern.pyStartHour", "1");
        rule.putString("pyPattern.pyTimeUnitOptions", "Seconds");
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
        // The second interval is raised to 5 seconds: the first run comes after it.
        assertTrue(runs.isEmpty());
        for (int i = 0; i < 150 && runs.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(List.of("Data-Job1 Job1Enabled"), runs);
        assertTrue(info.getJobSummary("job1enabled").isPresent());
    }
}
