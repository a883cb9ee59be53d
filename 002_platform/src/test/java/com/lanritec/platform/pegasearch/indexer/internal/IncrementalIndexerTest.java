/*
 * Tests incremental indexing of work items on a SearchTestNode. Each test gets a new node with
 * work items loaded and full text search started, and teardown puts the node's run state back to
 * starting and shuts search down. One test calls the delegator's two updateIndex forms directly.
 * The other saves work instances and works out which route the index writer took for each save by
 * counting queue rows and index documents. The run state and a dynamic setting, changed between
 * saves, decide the route, so the steps in that test must stay in order.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanritec.pegarules.exec.external.basic.SystemSettings;
import com.lanritec.pegarules.priv.context.PegaNode;
import com.lanritec.pegarules.priv.search.nextgen.IndexDetails;
import com.lanritec.pegarules.priv.search.nextgen.IndexType;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.platform.pegasearch.SearchTestNode;
import com.lanritec.platform.pegasearch.indexer.PegaIndexManager;
import com.lanritec.platform.pegasearch.searchmanager.PegaSearchManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** FTS-5: incremental indexing through IndexDelegator.updateIndex, and the index writer's routing of a save. */
class IncrementalIndexerTest {
    private SearchTestNode node;
    private PegaSearchManager search;

    @BeforeEach
    void setUp() throws Exception {
        node = new SearchTestNode();
        node.workItems();
        search = node.injector.getInstance(PegaSearchManager.class);
        search.initializeFTS();
    }

    @AfterEach
    void tearDown() {
        // Puts back the starting run state, because the routing test leaves the node running.
        node.injector.getInstance(PegaNode.class).setRunState(PegaNode.RunState.starting);
        search.shutdownFTS();
    }

    /**
     * Runs a query that returns a single value, such as count(*), and returns column 1 of its
     * first row. It assumes the query returns at least one row.
     */
    private long rows(String aSql) throws Exception {
        try (Connection connection = node.data.connect(); Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(aSql)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    private ClipboardPage item(String aHandle) throws Exception {
        // Opens the saved instance with the given handle from the thread's database, so it can be
        // passed to updateIndex.
        return node.thread.getDatabase().open(aHandle, false);
    }

    @Test
    void updateIndexAddsAndDeletesTheDocument() throws Exception {
        // The cast gives access to the updateIndex forms of IndexDelegator, which the manager's
        // getIndexer return type does not offer.
        IndexDelegator indexer = (IndexDelegator) node.injector.getInstance(PegaIndexManager.class).getIndexer();
        indexer.updateIndex(item("Work-H18-A H18-A1"));
        assertEquals(1, SearchTestNode.count("work", "Work-H18-A"));
        // With IndexDetails for the work index and true as the last argument, the same item is
        // removed, so the count drops from 1 to 0.
        indexer.updateIndex(new IndexDetails(IndexType.WORK, "work"), item("Work-H18-A H18-A1"), true);
        assertEquals(0, SearchTestNode.count("work", "Work-H18-A"));
    }

    @Test
    void aSaveIsRoutedBySkipFlagQueueProcessorDirectBulkAndAgentQueue() throws Exception {
        // The writer is fetched only so that it exists before the saves below. The returned
        // instance is not used.
        node.injector.getInstance(IncrementalIndexWriter.class);
        // Counts the queue processor's messages for the incremental indexer's queue.
        String messages = "SELECT count(*) FROM pr_sys_queue_messages WHERE pyqueuename = 'pyFTSIncrementalIndexer'";
        // the skip flag keeps the instance out of every route
        node.injector.getInstance(PegaNode.class).setRunState(PegaNode.RunState.running);
        node.save("Work-H18-B", "pyID", "H18-B2", "pxSkipIncrementalIndexing", "true");
        assertEquals(0, rows(messages));
        // a running node queues it for the incremental indexer's queue processor, whose consumer indexes it
        node.save("Work-H18-B", "pyID", "H18-B3", "pyLabel", "lamp");
        assertEquals(1, rows(messages));
        node.drain("pyFTSIncrementalIndexer");
        assertEquals(1, SearchTestNode.count("work", "Work-H18-B"));
        // not running: the direct bulk indexes it at once, and a delete removes it
        node.injector.getInstance(PegaNode.class).setRunState(PegaNode.RunState.starting);
        node.save("Work-H18-B", "pyID", "H18-B4", "pyLabel", "wick");
        // The count is 2: H18-B3, indexed when the queue was drained, plus H18-B4.
        assertEquals(2, SearchTestNode.count("work", "Work-H18-B"));
        node.thread.getDatabase().delete("Work-H18-B H18-B4", false, false, true, null);
        assertEquals(1, SearchTestNode.count("work", "Work-H18-B"));
        // immediate indexing off: the agent's queue gets it
        node.injector.getInstance(SystemSettings.class).setDynamic("search", "disableImmediateIncrementalIndexing", "true");
        node.save("Work-H18-B", "pyID", "H18-B5", "pyLabel", "oil");
        assertEquals(1, rows("SELECT count(*) FROM pr_sys_queue_ftsincremental WHERE pxworkkey = 'Work-H18-B H18-B5'"));
        // The count stays 1 because H18-B4 was deleted and H18-B5 went to the agent's table
        // instead of the index.
        assertEquals(1, SearchTestNode.count("work", "Work-H18-B"));
        // The message table is empty again: H18-B3's message was drained, and H18-B5 never entered
        // that table.
        assertEquals(0, rows(messages));
    }
}
