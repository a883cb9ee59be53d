/*
 * Checks batch re-indexing of the work index in queue mode and in legacy mode. Before each test a
 * fresh search test node wipes the search records, seeds three work items in two classes and
 * starts full-text search; after each test search is shut down. In queue mode a build only
 * enqueues work, so each test drains the batch queues before counting documents per class. The
 * tests also check the index log's newest status and the request status. Legacy mode indexes
 * within the build call, so no draining is done there.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanritec.pegarules.priv.search.nextgen.IndexDetails;
import com.lanritec.pegarules.priv.search.nextgen.IndexMode;
import com.lanritec.pegarules.priv.search.nextgen.IndexType;
import com.lanritec.pegarules.priv.search.nextgen.RequestStatus;
import com.lanritec.platform.pegasearch.SearchTestNode;
import com.lanritec.platform.pegasearch.indexer.PegaIndexManager;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.pegasearch.searchmanager.PegaSearchManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** FTS-4: batch re-indexing of the work index through IndexDelegator.buildIndex, in queue mode and legacy mode. */
class BatchIndexerTest {
    /**
     * Every test builds, cancels or queries this one work index.
     */
    private static final IndexDetails WORK = new IndexDetails(IndexType.WORK, "work");

    private SearchTestNode node;
    private PegaSearchManager search;
    private IndexDelegatorInternal indexer;

    @BeforeEach
    void setUp() throws Exception {
        // Building the node clears earlier records and indexes, so each test's counts start at
        // zero.
        node = new SearchTestNode();
        node.workItems();
        search = node.injector.getInstance(PegaSearchManager.class);
        search.initializeFTS();
        indexer = node.injector.getInstance(PegaIndexManager.class).getIndexer();
    }

    @AfterEach
    void tearDown() {
        search.shutdownFTS();
    }

    /**
     * Formats the counts as A/B: "2/1" means both Work-H18-A items and the single Work-H18-B item
     * are indexed.
     */
    private String counts() {
        return SearchTestNode.count("work", "Work-H18-A") + "/" + SearchTestNode.count("work", "Work-H18-B");
    }

    /** The status of the index log's record of the work index's re-index. */
    private String logStatus() throws Exception {
        // Ordering by creation time descending makes the first row the latest work re-index
        // record.
        try (Connection connection = node.data.connect(); Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT pystatuswork FROM pr_log_cluster_ftsindex WHERE pyoperation LIKE '%work%' ORDER BY pxcreatedatetime DESC")) {
            // Returns null when no work re-index has been logged.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    void queueModeIndexesEveryItemAndCompletesItsLogRecord() throws Exception {
        indexer.buildIndex(WORK, false, IndexMode.ALL, null);
        // Queue mode only enqueues messages; until both batch queues are drained, nothing is
        // indexed.
        node.drain(SearchTestNode.BATCH_QUEUES);
        assertEquals("2/1", counts());
        assertEquals("Resolved-Completed", logStatus());
        RequestStatus status = ((IndexDelegator) indexer).getRequestStatus(WORK);
        assertEquals(RequestStatus.State.COMPLETED, status.getState());
        // Three successes, one for each seeded item: 2 in Work-H18-A plus 1 in Work-H18-B.
        assertEquals(3, status.getSuccessCount());
        // the index is current: it holds its dummy document
        assertTrue(node.injector.getInstance(com.lanritec.platform.pegasearch.searcher.PegaSearcher.class).dummySearch("work"));
    }

    @Test
    void includeAndExcludeTakeOnlyTheClassesNamed() throws Exception {
        indexer.buildIndex(WORK, false, IndexMode.INCLUDE, List.of("Work-H18-B"));
        node.drain(SearchTestNode.BATCH_QUEUES);
        // Including only Work-H18-B gives 0/1.
        assertEquals("0/1", counts());
        indexer.buildIndex(WORK, false, IndexMode.EXCLUDE, List.of("Work-H18-B"));
        node.drain(SearchTestNode.BATCH_QUEUES);
        // Excluding Work-H18-B indexes the two A items; the B document from the include run stays,
        // giving 2/1.
        assertEquals("2/1", counts());
    }

    @Test
    void cancelStopsARunningBuild() throws Exception {
        indexer.buildIndex(WORK, false, IndexMode.ALL, null);
        // The cancel comes before any draining, while the request is still queued.
        indexer.cancel(WORK, false, false);
        assertEquals(RequestStatus.State.CANCELLED, ((IndexDelegator) indexer).getRequestStatus(WORK).getState());
        node.drain(SearchTestNode.BATCH_QUEUES);
        // The queued work is not processed after the cancel, so no document is indexed.
        assertEquals("0/0", counts());
        assertEquals("Resolved-Cancelled", logStatus());
    }

    @Test
    void legacyModeGivesTheSameDocuments() throws Exception {
        node.injector.getInstance(FTSSettings.class).forceLegacyBatchIndexingSetting();
        // No drain follows: in legacy mode the build itself indexes the items.
        indexer.buildIndex(WORK, false, IndexMode.ALL, null);
        // the request's transaction ends
        node.thread.getDatabase().commit();
        assertEquals("2/1", counts());
        assertEquals("Resolved-Completed", logStatus());
        assertEquals(RequestStatus.State.COMPLETED, ((IndexDelegator) indexer).getRequestStatus(WORK).getState());
    }
}
