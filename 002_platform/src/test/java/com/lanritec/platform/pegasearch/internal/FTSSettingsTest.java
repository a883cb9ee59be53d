/*
 * Tests FTSSettings through a settings object that each test instance builds from a new
 * PlatformModule injector. One test writes a queue size, a per-type indexing flag and a cluster
 * flag, then reads each back as its typed value. The other reads defaults and checks that invalid
 * or unsupported values fall back to a default or are refused.
 */
package com.lanritec.platform.pegasearch.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.lanritec.pegarules.priv.search.nextgen.IndexType;
import com.lanritec.platform.PlatformModule;

import org.junit.jupiter.api.Test;

/** FTS-9: the search settings written and read back through FTSSettings. */
class FTSSettingsTest {
    /**
     * JUnit Jupiter creates a new test instance for each test method by default, so this field and
     * its injector are built again for every test.
     */
    private final FTSSettings settings = Guice.createInjector(new PlatformModule()).getInstance(FTSSettings.class);

    @Test
    void writtenSettingIsReadBackTyped() {
        settings.setBatchWorkQueueSize(250);
        assertEquals(250, settings.getBatchWorkQueueSize());
        settings.setIndexingEnabled(IndexType.WORK, true);
        assertTrue(settings.isIndexingEnabled(IndexType.WORK));
        // RULE was never enabled, so it reads false.
        assertFalse(settings.isIndexingEnabled(IndexType.RULE));
        settings.setAutoAssignMinimumMasterNodes(true);
        assertTrue(settings.isAutoAssignMinimumMasterNodes());
    }

    @Test
    void missingOrInvalidSettingGivesItsDefault() {
        assertEquals(10000, settings.getBatchWorkQueueSize());
        assertEquals(100, settings.getBatchRequestBatchSize());
        assertTrue(settings.isDistributedMode());
        assertEquals(-1, settings.getMinimumMasterNodes());
        // A negative batch size is stored, but the getter returns the default of 100 in its place.
        settings.setBatchRequestBatchSize(-5);
        assertEquals(100, settings.getBatchRequestBatchSize());
        // the batch thread pool (search/batchThreadPoolSize) is unset: only one worker is allowed
        settings.setBatchNumOfWorkers(2);
        assertEquals(1, settings.getBatchNumOfWorkers());
        // HELP has no indexing setting, and asking for it throws instead of returning false.
        assertThrows(IllegalArgumentException.class, () -> settings.isIndexingEnabled(IndexType.HELP));
    }
}
