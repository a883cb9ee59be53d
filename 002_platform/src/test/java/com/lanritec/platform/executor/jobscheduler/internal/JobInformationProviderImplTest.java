/*
 * Checks that job rules stored in RegisteredJobs are read back through JobInformationProvider,
 * both taken from one Guice injector built on PlatformModule. The test builds JobScheduleConfig
 * objects from unsaved clipboard pages and stores them under upper-cased keys. It then checks that
 * name lookups ignore case, how the node-type text is split into names, and what an unknown name
 * returns.
 */
package com.lanritec.platform.executor.jobscheduler.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.platform.PlatformModule;
import com.lanritec.platform.environment.nodeclassification.NodeClassification;
import com.lanritec.platform.executor.jobscheduler.JobInformationProvider;
import com.lanritec.platform.executor.jobscheduler.JobSummary;
import com.lanritec.platform.executor.jobscheduler.internal.config.JobScheduleConfig;
import com.lanritec.platform.executor.jobscheduler.pattern.RecurrencePatternFactory;

import java.util.Set;

import org.junit.jupiter.api.Test;

/** JOB-3: the information of the registered job scheduler rules. */
class JobInformationProviderImplTest {
    /**
     * A new injector for each test instance, so registrations stored in one test are not seen in
     * another.
     */
    private final Injector injector = Guice.createInjector(new PlatformModule());

    /**
     * Builds a config from a page that is never saved, so no database is needed; the handle is the
     * purpose upper-cased after the class prefix, and schedule name "Startup" is what makes
     * isStartup true.
     */
    private JobScheduleConfig config(String aPurpose, String aEnabled, String aNodeTypes) throws Exception {
        ClipboardPage rule = injector.getInstance(PRThread.class).createPage("Rule-Async-JobScheduler", "");
        rule.putString("pzInsKey", "RULE-ASYNC-JOBSCHEDULER " + aPurpose.toUpperCase());
        rule.putString("pyPurpose", aPurpose);
        rule.putString("pyRuleSet", "Job3Rules");
        rule.putString("pyIsEnabled", aEnabled);
        rule.putString("pyNodeTypes", aNodeTypes);
        rule.putString("pyApplicableTo", "AnyOneAssociatedNode");
        rule.putString("pyScheduleName", "Startup");
        return new JobScheduleConfig(rule, injector.getInstance(RecurrencePatternFactory.class), injector.getInstance(NodeClassification.class),
                new JobSchedulerAlertService());
    }

    @Test
    void summariesOfRegisteredJobsAreFoundByUpperCasedName() throws Exception {
        RegisteredJobs registered = injector.getInstance(RegisteredJobs.class);
        // The manager registers each resolved rule under its upper-cased purpose.
        registered.store("PURGEOLDCASES", config("PurgeOldCases", "true", "Batch, Search"));
        // An empty pyNodeTypes string yields an empty set of node types, not null, as checked
        // below.
        registered.store("REPORTS", config("Reports", "false", ""));
        JobInformationProvider provider = injector.getInstance(JobInformationProvider.class);

        assertEquals(Set.of("PURGEOLDCASES", "REPORTS"), provider.getAllResolvedJobsInfo().keySet());
        // The lookup ignores case: "purgeOldCases" finds the entry stored as PURGEOLDCASES.
        JobSummary summary = provider.getJobSummary("purgeOldCases").get();
        assertEquals("PurgeOldCases", summary.getName());
        assertEquals("true", summary.getEnabled());
        assertEquals("AnyOneAssociatedNode", summary.getApplicable());
        assertEquals("RULE-ASYNC-JOBSCHEDULER PURGEOLDCASES", summary.getHandle());
        assertTrue(summary.isStartup());
        // "Batch, Search" is split at the comma and the space is dropped, giving the two names
        // "Batch" and "Search".
        assertEquals(Set.of("Batch", "Search"), provider.getAssociatedNodeTypes("PurgeOldCases"));
        assertEquals(Set.of(), provider.getAssociatedNodeTypes("reports"));

        assertTrue(provider.isJobRuleStatusEnabled("purgeoldcases"));
        assertFalse(provider.isJobRuleStatusEnabled("Reports"));
        // An unknown job: absent summary, no node types, not enabled.
        assertFalse(provider.getJobSummary("NoSuchJob").isPresent());
        // An unknown job gives null here, unlike a known job with no node types, which gives an
        // empty set.
        assertNull(provider.getAssociatedNodeTypes("NoSuchJob"));
        assertFalse(provider.isJobRuleStatusEnabled("NoSuchJob"));
    }
}
