/*
 * Tests three things: LogClusterTableDAO's log of index jobs, DataAdminProductDAO together with
 * SearchInitlizationUtils for first-run and upgrade decisions, and IndexUtils.getDocId. Setup
 * rolls back any leftover thread, installs a new one, and empties the index log and product
 * tables. Each test therefore starts with no log entries and no product record. The log test opens
 * a job, refuses a second job for the same index, then cancels in two steps. The product test
 * saves a record, reads the decisions it leads to, and changes a field to reverse one of them.
 */
package com.lanritec.platform.pegasearch.internal.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.priv.search.nextgen.IndexMode;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.util.BuildInfo;
import com.lanritec.pegarules.pub.util.StringMap;
import com.lanritec.platform.PlatformModule;
import com.lanritec.platform.pegasearch.indexer.internal.IndexUtils;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.pegasearch.searchmanager.internal.SearchInitlizationUtils;
import com.lanritec.stubs.engine.JdbcDataProvider;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** FTS-10: the index jobs' log, the product record checks and the document id. */
class IndexLogsAndProductsTest {
    private Injector injector;
    private PRThread thread;
    private PRDataProviderForModules data;

    @BeforeEach
    void setUp() throws Exception {
        if (ThreadContainer.get() != null) {
            ThreadContainer.get().getDatabase().rollback();
        }
        injector = Guice.createInjector(new PlatformModule());
        thread = injector.getInstance(PRThread.class);
        ThreadContainer.set(thread);
        data = injector.getInstance(PRDataProviderForModules.class);
        try (Connection connection = ((JdbcDataProvider) data).connect(); Statement statement = connection.createStatement()) {
            statement.execute("DELETE FROM pr_log_cluster_ftsindex; DELETE FROM pr_data_admin_product");
        }
    }

    @Test
    void indexJobIsLoggedOnceAndResolved() {
        LogClusterTableDAO dao = LogClusterTableDAO.get();
        // Returns the new entry when no job for the index is open, or an empty result when one is.
        // The description is built from the mode and the class list.
        ClipboardPage entry = dao.addIndexingLogIfIsNotAlreadyInProgress(IndexMode.INCLUDE, List.of("Work-A"), data, thread, "work", false).get();
        // Commits so that the later queries see the entry.
        thread.getDatabase().commit();
        assertEquals("Include List : [Work-A]", entry.getString("pyDescription"));
        assertEquals("System", entry.getString("pxCreateOperator"));
        // The open entry is found for work only. The rule index has none.
        assertEquals(1, dao.getIndexingInProgressEntriesForType(thread, "work", data, false).size());
        assertTrue(dao.getIndexingInProgressEntriesForType(thread, "rule", data, false).isEmpty());
        // a second re-index of the same index is refused while the first is open
        assertTrue(dao.addIndexingLogIfIsNotAlreadyInProgress(IndexMode.ALL, List.of(), data, thread, "work", false).isEmpty());

        // Cancelling takes two steps: first cancelled-in-progress, which sets the flag, then
        // cancelled, which clears it.
        dao.resolveIndexEntryAsCancelledInProgressForType(thread, "work", data, false);
        assertTrue(dao.isIndexingCancelInProgressForType(thread, "work", data, false));
        dao.resolveIndexEntryAsCancelledForType(thread, "work", data, false);
        assertFalse(dao.isIndexingCancelInProgressForType(thread, "work", data, false));
        StringMap last = dao.getLastIndexRequestEntry(thread, data);
        assertEquals(LogClusterTableDAO.STATUS_CANCELLED, last.getString("pyStatusWork"));
        // The operation name is ReIndex- followed by the index name.
        assertEquals("ReIndex-work", last.getString("pyOperation"));
    }

    @Test
    void productRecordDecidesFirstRunAndUpgrade() {
        DataAdminProductDAO dao = DataAdminProductDAO.get();
        // With no product record, it is not a first run, and getSetting returns an empty string
        // for the missing field.
        assertFalse(SearchInitlizationUtils.isFirstRunAfterInstall(thread, dao));
        assertEquals("", dao.getSetting(thread, "pySetting", data));

        ClipboardPage product = thread.createPage("Data-Admin-Product", "");
        product.putString("pxProductName", "PegaRULES Process Commander");
        // Uses the running build's display version, so that the record matches this build.
        product.putString("pxProductVersion", BuildInfo.getDisplayVersion());
        product.putString("pySetting", "07-10-13");
        thread.getDatabase().save(product, false, false);
        thread.getDatabase().commit();

        assertEquals("07-10-13", dao.getSetting(thread, "pySetting", data));
        // With this record, it counts as a first run after install and as an upgrade from 7.1.6
        // and below, but not from 7.1.7 or higher.
        assertTrue(SearchInitlizationUtils.isFirstRunAfterInstall(thread, dao));
        assertTrue(SearchInitlizationUtils.isUpgradeFrom716AndBelow(thread, dao));
        assertFalse(SearchInitlizationUtils.isUpgradeFrom717OrHigher(thread, dao));

        // an upgrade from 7.1.6 and below leaves distributed search off
        FTSSettings settings = injector.getInstance(FTSSettings.class);
        SearchInitlizationUtils.updateDASSOnBootStrap(settings, thread, dao);
        assertTrue(settings.isDistributedMode());
        assertFalse(settings.isDistributedSearchMode());
        // Along with distributed search off, the batch worker count reads 1.
        assertEquals(1, settings.getBatchNumOfWorkers());

        // Setting pyAccelStatus to forego on the same record ends the first-run answer.
        product.putString("pyAccelStatus", "forego");
        thread.getDatabase().save(product, false, false);
        thread.getDatabase().commit();
        assertFalse(SearchInitlizationUtils.isFirstRunAfterInstall(thread, dao));
    }

    @Test
    void documentIdCarriesTheTenantOnlyWhenMultiTenant() {
        // The tenant is added after a colon only when the multi-tenant flag is true. An empty key
        // gives null.
        assertEquals("WORK-A W-1:t1", IndexUtils.getDocId("WORK-A W-1", "t1", true));
        assertEquals("WORK-A W-1", IndexUtils.getDocId("WORK-A W-1", "t1", false));
        assertNull(IndexUtils.getDocId("", "t1", true));
    }
}
