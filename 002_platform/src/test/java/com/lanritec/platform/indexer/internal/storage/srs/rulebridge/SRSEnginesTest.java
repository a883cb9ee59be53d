/*
 * Drives the search service's indexing commands and checks the entity, category and queue status
 * that follow them for the SRS deployment group. Each test gets a fresh IndexingTestSupport with a
 * given service JWT lifetime, an emptied "deployment" index, a registered batch queue and two
 * committed Data-Orders rows. tearDown rolls back, clears progress, order rows and queue messages,
 * then closes the support. Before deployment() registers the group's model, the commands do
 * nothing. The tests cover start, cancel, purge, pause and resume; a purge the service refuses
 * because the token has expired; and cancel-all.
 */
package com.lanritec.platform.indexer.internal.storage.srs.rulebridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Injector;
import com.lanritec.pegarules.priv.biindexing.CategoryStatusInfo;
import com.lanritec.pegarules.priv.biindexing.EntityStatusInfo;
import com.lanritec.pegarules.priv.biindexing.IndexingCommandAPI;
import com.lanritec.pegarules.priv.biindexing.IndexingStatusAPI;
import com.lanritec.pegarules.priv.biindexing.IndexingStatusInfo;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.platform.indexer.IndexingTestSupport;
import com.lanritec.platform.indexer.engine.error.exception.IndexerException;
import com.lanritec.platform.indexer.engine.model.CategoryType;
import com.lanritec.platform.indexer.engine.model.EntityType;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.model.IndexableGroup;
import com.lanritec.platform.indexer.engine.model.registry.GroupIndexingRegistry;
import com.lanritec.platform.indexer.engine.model.registry.RegistryUpdateTrigger;
import com.lanritec.platform.indexer.internal.engine.facade.queue.IndexingQueueFacade;
import com.lanritec.platform.indexer.internal.storage.srs.SRSConstants;
import com.lanritec.platform.search.dispatcher.ExternalStorageServiceImpl;
import com.lanritec.stubs.search.SearchIndexes;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** IDX-12: the search service's indexing commands and the entity, queue and category status that follow them. */
class SRSEnginesTest {
    private static final String INDEX = "deployment";
    private IndexingTestSupport support;
    private Injector injector;
    private PRThread thread;
    private IndexingCommandAPI commands;
    private IndexingStatusAPI status;

    @BeforeEach
    void setUp() throws Exception {
        // 60_000 ms gives the service token one minute, long enough for a test.
        setUp(60_000L);
    }

    /** The node against the loopback SRS with a service JWT that expires in the given time. */
    private void setUp(long aTokenLifetimeMillis) throws Exception {
        // A new support, and so a new injector and thread, each time; the refused-purge test calls
        // this again after closing the first one.
        support = new IndexingTestSupport(aTokenLifetimeMillis);
        injector = support.injector;
        thread = support.thread;
        // Cleaning before saving leaves the two rows below as the only Data-Orders instances, so a
        // started entity counts a total of 2.
        clean();
        SearchIndexes.get().drop(INDEX);
        // The batch indexing queue, as the node registers it.
        IndexingTestSupport.registerBatchQueue(injector);
        // Each pzInsKey is "DATA-ORDERS " followed by the id, the same form used as the document
        // id put into the index later.
        for (String id : List.of("O-1", "O-2")) {
            ClipboardPage order = thread.createPage("Data-Orders", "");
            order.putString("pzInsKey", "DATA-ORDERS " + id);
            order.putString("pyID", id);
            thread.getDatabase().save(order, false, true, true);
        }
        // The rows are committed so that starting the entity can count them.
        thread.getDatabase().commit();
        commands = injector.getInstance(IndexingCommandAPI.class);
        status = injector.getInstance(IndexingStatusAPI.class);
    }

    @AfterEach
    void tearDown() throws Exception {
        thread.getDatabase().rollback();
        clean();
        // The support closes last because clean still uses its injector.
        support.close();
    }

    private void clean() throws Exception {
        // Three statements: the deployment's progress rows, the test's order rows and the batch
        // queue's messages.
        IndexingTestSupport.sql(injector, "DELETE FROM pr_log_indexing_progress WHERE pzappid = '" + SRSConstants.SRS_DEPLOYMENT + "';"
                    + " DELETE FROM pr_data WHERE pxobjclass = 'Data-Orders';"
                    + " DELETE FROM pr_sys_queue_messages WHERE pyqueuename = '" + IndexingQueueFacade.BATCH_QUEUE + "'");
    }

    private void deployment() {
        IndexableGroup.Builder group = new IndexableGroup.Builder("test-deployment", SRSConstants.SRS_DEPLOYMENT)
                .storageService(ExternalStorageServiceImpl.SEARCH_SERVICE);
        group.entity(IndexableEntity.entity("Data-Orders", "Data-Orders").category(CategoryType.DATA).properties(List.of("pyID")));
        group.entity(IndexableEntity.entity("Work-Claim", "Work-Claim").category(CategoryType.WORK).properties(List.of("pyID")));
        // Abstract, so the Work category status below must not list it.
        group.entity(IndexableEntity.entity("Work-", "Work-").category(CategoryType.WORK).entityType(EntityType.ABSTRACT).properties(List.of("pyID")));
        group.entity(IndexableEntity.entity("@AllRules", "Rule-").category(CategoryType.RULE).entityLabel("All Rules").properties(List.of("pyID")));
        injector.getInstance(GroupIndexingRegistry.class).updateGroupModels(List.of(group.build()), RegistryUpdateTrigger.MODEL_CHANGE);
    }

    @Test
    void startPurgeCancelPauseAndResumeAreFollowedByTheStatus() {
        deployment();
        assertEquals(EntityStatusInfo.NOT_STARTED, status.getEntityStatus("Data-Orders").getStatus());

        // A class outside the model is skipped; the other is started with its instances counted.
        commands.startBatchIndexing(List.of("Data-Unknown", "Data-Orders"));
        // Commits the start before the status is read.
        thread.getDatabase().commit();
        EntityStatusInfo started = status.getEntityStatus("Data-Orders");
        assertEquals(EntityStatusInfo.IN_PROGRESS, started.getStatus());
        // 2 is the number of Data-Orders rows saved in setUp.
        assertEquals(2, started.getProgress().getTotal());
        assertEquals(EntityStatusInfo.NOT_STARTED, status.getEntityStatus("Work-Claim").getStatus());

        // The category status lists the displayed categories with their entities and the storage used.
        SearchIndexes.get().put(INDEX, "DATA-ORDERS O-1", "{\"pxObjClass\":\"Data-Orders\",\"pyID\":\"O-1\"}");
        // Key order is Work, Data, Rule.
        Map<String, CategoryStatusInfo> categories = status.getIndexingStatus();
        assertEquals(List.of("Work", "Data", "Rule"), List.copyOf(categories.keySet()));
        IndexingStatusInfo orders = categories.get("Data").getEntities().get("Data-Orders");
        assertEquals(EntityStatusInfo.IN_PROGRESS, orders.getStatus().getStatus());
        // The index holds one of the two orders, so usage reports 1 document while the total stays
        // 2.
        assertEquals(1, orders.getStorageUsage().getDocumentCount());
        // The remaining time for this entity reads "-".
        assertEquals("-", orders.getRemainingTime());
        // Only concrete entities are shown; a virtual one by its label.
        assertEquals(List.of("Work-Claim"), List.copyOf(categories.get("Work").getEntities().keySet()));
        assertEquals("Rule", categories.get("Rule").getCategoryName());
        assertEquals("All Rules", categories.get("Rule").getEntities().get("@AllRules").getLabel());

        // Cancelling leaves the entity's status as CANCELED.
        commands.cancelBatchIndexing(List.of("Data-Orders"));
        thread.getDatabase().commit();
        assertEquals(EntityStatusInfo.CANCELED, status.getEntityStatus("Data-Orders").getStatus());

        // Purging resets the status to NOT_STARTED, empties the index and leaves the entity with
        // no storage usage.
        commands.purgeIndexedData(List.of("Data-Orders"));
        thread.getDatabase().commit();
        assertEquals(EntityStatusInfo.NOT_STARTED, status.getEntityStatus("Data-Orders").getStatus());
        assertEquals(0, SearchIndexes.get().count(INDEX, Map.of(), null));
        assertNull(status.getIndexingStatus().get("Data").getEntities().get("Data-Orders").getStorageUsage());

        // The queue status text gives the state and the queued count, 0 here.
        commands.pauseIncrementalIndexing();
        assertEquals("Paused (0 queued)", status.getIncrementalQueueStatus());
        commands.startIncrementalIndexing();
        assertEquals("Running (0 queued)", status.getIncrementalQueueStatus());
    }

    @Test
    void aPurgeTheServiceRefusesFailsAndKeepsTheDocuments() throws Exception {
        // The default support is closed and rebuilt with -60_000 ms, a token already expired a
        // minute ago, so the service refuses the purge.
        support.close();
        setUp(-60_000L);
        deployment();
        SearchIndexes.get().put(INDEX, "DATA-ORDERS O-1", "{\"pxObjClass\":\"Data-Orders\",\"pyID\":\"O-1\"}");
        // The refusal surfaces as IndexerException, and the one indexed document stays.
        assertThrows(IndexerException.class, () -> commands.purgeIndexedData(List.of("Data-Orders")));
        assertEquals(1, SearchIndexes.get().count(INDEX, Map.of(), null));
    }

    @Test
    void cancellingAllCancelsEveryStartedEntityAndNoModelMeansNoCommand() {
        // Without the deployment's model (none is published) the commands do nothing.
        commands.startBatchIndexing(List.of("Data-Orders"));
        // Committed, though nothing may have changed, so the checks below read stored state.
        thread.getDatabase().commit();
        assertEquals(EntityStatusInfo.NOT_STARTED, status.getEntityStatus("Data-Orders").getStatus());
        // Without a model the Data category is still present but lists no entities.
        assertTrue(status.getIndexingStatus().get("Data").getEntities().isEmpty());

        deployment();
        commands.startBatchIndexing(List.of("Data-Orders", "Work-Claim"));
        thread.getDatabase().commit();
        // The no-argument cancel applies to every started entity, here both Data-Orders and
        // Work-Claim.
        commands.cancelBatchIndexing();
        thread.getDatabase().commit();
        assertEquals(EntityStatusInfo.CANCELED, status.getEntityStatus("Data-Orders").getStatus());
        assertEquals(EntityStatusInfo.CANCELED, status.getEntityStatus("Work-Claim").getStatus());
    }
}
