/*
 * Tests the search upgrade's life cycle through SearchUpgradeAPI and JobManager, on a Guice
 * injector whose CapabilityChecker is replaced by one that records or fails the default data model
 * publication. setUp clears the product, upgrade rule and override rows, seeds the rule base,
 * registers the rule's activity and saves a freshly installed product record. Tests read back the
 * rule's enabled flag and the product's acceleration status with plain SQL. The first test covers
 * enabling, a scheduled run and finishing; the second covers disabling, a postponed run, a failed
 * task and a forced rerun.
 */
package com.lanritec.platform.indexer.internal.infrastructure.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.util.Modules;
import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.priv.search.nextgen.CapabilityChecker;
import com.lanritec.pegarules.priv.search.nextgen.ExecutionResult;
import com.lanritec.pegarules.priv.search.nextgen.SearchCapability;
import com.lanritec.pegarules.priv.search.nextgen.SearchUpgradeAPI;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.util.BuildInfo;
import com.lanritec.platform.PlatformModule;
import com.lanritec.platform.cluster.internal.ClusterConfiguration;
import com.lanritec.platform.cluster.internal.ClusterProvider;
import com.lanritec.platform.executor.jobscheduler.JobSchedulerLifeCycleManager;
import com.lanritec.platform.executor.jobscheduler.internal.RegistrationEligibilityService;
import com.lanritec.platform.executor.systemruntimecontext.internal.SystemRuntimeContextManagerImpl;
import com.lanritec.platform.indexer.engine.error.exception.IndexerException;
import com.lanritec.platform.search.upgrade.Job;
import com.lanritec.platform.securitycore.internal.SecurityCoreModule;
import com.lanritec.platform.search.upgrade.JobManager;
import com.lanritec.platform.search.upgrade.JobStatus;
import com.lanritec.platform.serviceregistry.ServiceDefinition;
import com.lanritec.platform.serviceregistry.ServiceRegistry;
import com.lanritec.stubs.engine.EngineThread;
import com.lanritec.stubs.engine.JdbcDataProvider;
import com.lanritec.stubs.engine.RuleBaseSeed;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** IDX-15: the search upgrade runs as its job scheduler rule, stores the installation type and is disabled. */
class SearchUpgradeTest {
    private Injector injector;
    private EngineThread thread;
    private ClusterProvider cluster;
    private ServiceRegistry registry;
    private JobManager jobs;
    private SearchUpgradeAPI upgrade;
    /** The capability gate: the default data model's publication (the upgrade task's work) recorded. */
    private final List<String> published = new CopyOnWriteArrayList<>();
    /**
     * When set, the checker throws it instead of recording the publication. It is volatile because
     * the scheduled run may call the checker on another thread than the test.
     */
    private volatile RuntimeException publicationFailure;

    @BeforeEach
    void setUp() throws Exception {
        // A thread left current by earlier code is rolled back, so its open transaction does not
        // carry into this test.
        PRThread previous = ThreadContainer.get();
        if (previous != null) {
            previous.getDatabase().rollback();
        }
        // Only SRS_PUBLISH_DEFAULT_DATA_MODEL is reported active, so a complete upgrade publishes
        // exactly that one name, as the list assertions expect.
        CapabilityChecker capabilities = new CapabilityChecker() {
            @Override
            public boolean isActivated(SearchCapability aCapability) {
                return aCapability == SearchCapability.SRS_PUBLISH_DEFAULT_DATA_MODEL;
            }

            @Override
            public ExecutionResult execute(SearchCapability aCapability) {
                if (publicationFailure != null) {
                    throw publicationFailure;
                }
                published.add(aCapability.name());
                return ExecutionResult.success();
            }
        };
        // The override keeps every binding of the two modules except CapabilityChecker, which is
        // bound to the checker above.
        injector = Guice.createInjector(Modules.override(new SecurityCoreModule(), new PlatformModule()).with(b -> b.bind(CapabilityChecker.class).toInstance(capabilities)));
        cluster = injector.getInstance(ClusterProvider.class);
        cluster.start(injector.getInstance(ClusterConfiguration.class));
        registry = injector.getInstance(ServiceRegistry.class);
        registry.register(ServiceDefinition.builder("pega").address("127.0.0.1").nodeId("upgrade-node").version("1").state(() -> "running").build());
        thread = (EngineThread) injector.getInstance(PRThread.class);
        // The engine thread is made current so that code reading ThreadContainer, including the
        // activity below, finds it.
        ThreadContainer.set(thread);
        // Removes rows left by earlier runs, namely the product record, the pzSearchUpgrade rule
        // and any override of it, so each test starts as a new installation.
        sql("DELETE FROM pr_data_admin_product; DELETE FROM pr4_rule_async_jobscheduler WHERE pypurpose = 'pzSearchUpgrade';"
                + " DELETE FROM pr_sys_jobscheduler_override WHERE pxpurpose = 'pzSearchUpgrade'");
        RuleBaseSeed.install(thread);
        injector.getInstance(SystemRuntimeContextManagerImpl.class).createDefaultSRCIfNeeded();
        // The activity of the rule, as the node registers it.
        thread.getActivities().register("pzRunSearchUpgrade", (aThread, aPage, aParams) -> {
            injector.getInstance(SearchUpgradeAPI.class).runAutomaticUpgrade();
            ThreadContainer.get().getDatabase().commit();
            return null;
        });
        // The product record of a version just installed: no acceleration status yet.
        ClipboardPage product = thread.createPage("Data-Admin-Product", "");
        product.putString("pxProductName", "PegaRULES Process Commander");
        // With display version V and label L this stores "V L"; with a blank label it stores just
        // "V", with no trailing space.
        product.putString("pxProductVersion", BuildInfo.getDisplayVersion() + (BuildInfo.getLabel().isBlank() ? "" : " " + BuildInfo.getLabel()));
        product.putString("pyName", "Pega Platform");
        thread.getDatabase().save(product, false, true, true);
        // Committed so the upgrade, and the SQL reads, find the product row.
        thread.getDatabase().commit();
        jobs = injector.getInstance(JobManager.class);
        upgrade = injector.getInstance(SearchUpgradeAPI.class);
    }

    @AfterEach
    void tearDown() throws Exception {
        // Discards the test's uncommitted work before the services stop.
        thread.getDatabase().rollback();
        // The scheduler is shut down before the registry and cluster it was started on, so no
        // scheduled run is still working when they go.
        injector.getInstance(com.lanritec.platform.executor.jobscheduler.scheduler.internal.SchedulerServiceImpl.class).shutDown();
        registry.shutdown();
        cluster.shutdown();
    }

    /**
     * Runs SQL on its own JDBC connection, outside the engine thread's transaction. It returns the
     * first column of the first row, or null when the statement yields no result set (a delete) or
     * no row. setUp passes several statements separated by semicolons in one call.
     */
    private String sql(String aSql) throws Exception {
        try (Connection connection = ((JdbcDataProvider) injector.getInstance(PRDataProviderForModules.class)).connect();
                Statement statement = connection.createStatement()) {
            if (!statement.execute(aSql)) {
                return null;
            }
            try (ResultSet rows = statement.getResultSet()) {
                return rows.next() ? rows.getString(1) : null;
            }
        }
    }

    private String accelStatus() throws Exception {
        // Null while the product has no acceleration status, which is the state setUp saves.
        return sql("SELECT pyaccelstatus FROM pr_data_admin_product");
    }

    private String ruleEnabled() throws Exception {
        return sql("SELECT pyisenabled FROM pr4_rule_async_jobscheduler WHERE pypurpose = 'pzSearchUpgrade'");
    }

    @Test
    void theEnabledJobRunsTheUpgradeTaskAndStoresTheInstallationType() throws Exception {
        assertEquals(JobStatus.READY_TO_START, jobs.getJobStatus(Job.UPGRADE));
        // Enabling returns true the first time; after the commit the rule row reads "true" and the
        // job reports RUNNING.
        assertTrue(upgrade.enableUpgrade());
        thread.getDatabase().commit();
        assertEquals("true", ruleEnabled());
        assertEquals(JobStatus.RUNNING, jobs.getJobStatus(Job.UPGRADE));

        // The scheduler takes up the enabled rule and runs it now.
        JobSchedulerLifeCycleManager scheduler = injector.getInstance(JobSchedulerLifeCycleManager.class);
        // Registering and then scheduling an ad hoc run starts the rule now, without waiting for
        // its schedule.
        scheduler.registerJobScheduler(Job.UPGRADE.getJobName());
        scheduler.scheduleAdhocJob(Job.UPGRADE.getJobName());
        // Polls up to 100 times, 100 ms apart (about 10 seconds), until the run has set the rule
        // to "false". If it is still running then, the assertions below fail.
        for (int i = 0; i < 100 && !"false".equals(ruleEnabled()); i++) {
            Thread.sleep(100);
        }
        assertEquals(List.of("SRS_PUBLISH_DEFAULT_DATA_MODEL"), published);
        // Forego is the installation type stored for this freshly installed product.
        assertEquals("Forego", accelStatus());
        assertEquals("false", ruleEnabled());
        assertEquals(JobStatus.FINISHED, jobs.getJobStatus(Job.UPGRADE));
        // A finished upgrade is not enabled again, and a regular run does no work.
        assertFalse(upgrade.enableUpgrade());
        upgrade.runAutomaticUpgrade();
        // Still one entry, because the regular run after finishing published nothing.
        assertEquals(1, published.size());
    }

    @Test
    void disablingStopsTheJobAndAFailedTaskLeavesTheUpgradeStopped() throws Exception {
        assertTrue(upgrade.enableUpgrade());
        // An override that enables the job keeps it active until disabling deletes it.
        ClipboardPage override = thread.createPage("System-JobScheduler-Override", "");
        override.putString("pxPurpose", Job.UPGRADE.getJobName());
        override.putString("pyIsEnabled", "true");
        thread.getDatabase().save(override, false, true, true);
        upgrade.disableUpgrade();
        thread.getDatabase().commit();
        assertEquals("false", ruleEnabled());
        // No row is returned, so disabling deleted the override.
        assertNull(sql("SELECT pxpurpose FROM pr_sys_jobscheduler_override WHERE pxpurpose = 'pzSearchUpgrade'"));
        // Disabling returns the job to READY_TO_START, not STOPPED.
        assertEquals(JobStatus.READY_TO_START, jobs.getJobStatus(Job.UPGRADE));

        // While the platform upgrades, a regular run is postponed.
        RegistrationEligibilityService eligibility = injector.getInstance(RegistrationEligibilityService.class);
        eligibility.disableJobs();
        upgrade.runAutomaticUpgrade();
        // Jobs are enabled again at once, so the later runs in this test are not postponed too.
        eligibility.enableJobs();
        assertTrue(published.isEmpty());
        // The postponed run wrote no acceleration status either.
        assertNull(accelStatus());

        // A task that fails stops the run with its tracking id; the upgrade stays ongoing.
        publicationFailure = new IllegalStateException("SRS down");
        IndexerException failure = assertThrows(IndexerException.class, upgrade::runAutomaticUpgrade);
        assertTrue(failure.getTrackingId().endsWith("-1"));
        assertEquals("OngoingUpgrade", accelStatus());
        assertEquals(JobStatus.STOPPED, jobs.getJobStatus(Job.UPGRADE));
        // A regular run now skips, a forced one runs the tasks again.
        publicationFailure = null;
        upgrade.runAutomaticUpgrade();
        assertTrue(published.isEmpty());
        // The manual run ignores the STOPPED state, publishes once and moves the job to FINISHED.
        upgrade.runManualUpgrade();
        assertEquals(1, published.size());
        assertEquals(JobStatus.FINISHED, jobs.getJobStatus(Job.UPGRADE));
    }
}
