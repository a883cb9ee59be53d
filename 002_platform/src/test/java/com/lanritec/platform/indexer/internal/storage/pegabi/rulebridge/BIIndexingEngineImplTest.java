/*
 * Tests BI batch indexing commands for application BIApp21, whose model setUp creates with
 * tempAddIndexableApp, declaring Orders and Customers. The first test starts and cancels one
 * entity, then the whole application, committing before each status check; an unknown entity or
 * application is only logged. The second test checks that tempAddIndexableEntity adds a new entity
 * and replaces one with the same name. setUp and tearDown both clear this application's progress
 * rows and the batch queue's messages; tearDown first rolls back uncommitted work.
 */
package com.lanritec.platform.indexer.internal.storage.pegabi.rulebridge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.collect.ImmutableBiMap;
import com.google.inject.Injector;
import com.lanritec.pegarules.priv.biindexing.BICommandAPI;
import com.lanritec.pegarules.priv.biindexing.BIStatusAPI;
import com.lanritec.pegarules.priv.biindexing.EntityStatusInfo;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.platform.indexer.IndexingTestSupport;
import com.lanritec.platform.indexer.engine.model.IndexableGroup;
import com.lanritec.platform.indexer.engine.model.registry.GroupIndexingRegistry;
import com.lanritec.platform.indexer.internal.engine.facade.queue.IndexingQueueFacade;
import com.lanritec.platform.search.dispatcher.ExternalStorageServiceImpl;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** IDX-13: BI batch indexing of an application's entities started and cancelled, and its status. */
class BIIndexingEngineImplTest {
    /**
     * Used in the cleanup SQL and every call, so only this application's rows are touched.
     */
    private static final String APP = "BIApp21";
    private Injector injector;
    private PRThread thread;
    private BICommandAPI commands;
    private BIStatusAPI status;

    @BeforeEach
    void setUp() throws Exception {
        injector = IndexingTestSupport.startNode();
        thread = ThreadContainer.get();
        // Cleaning comes before the queue registration so leftovers from earlier runs cannot
        // change the statuses.
        clean();
        IndexingTestSupport.registerBatchQueue(injector);
        commands = injector.getInstance(BICommandAPI.class);
        status = injector.getInstance(BIStatusAPI.class);
        // The application's BI model, made by the command that needs no data model record.
        commands.tempAddIndexableApp(APP, "team", "{\"Orders\":{\"className\":\"Data-BI21-Order\",\"properties\":[\"pyID\"]},"
                + "\"Customers\":{\"className\":\"Data-BI21-Customer\",\"properties\":[\"pyName\"]}}");
    }

    @AfterEach
    void tearDown() throws Exception {
        thread.getDatabase().rollback();
        clean();
    }

    /**
     * Two statements in one string; the values concatenated in are constants, not input.
     */
    private void clean() throws Exception {
        IndexingTestSupport.sql(injector, "DELETE FROM pr_log_indexing_progress WHERE pzappid = '" + APP + "';"
                    + " DELETE FROM pr_sys_queue_messages WHERE pyqueuename = '" + IndexingQueueFacade.BATCH_QUEUE + "'");
    }

    private String state(String aEntity) {
        return status.getEntityStatus(APP, aEntity).getStatus();
    }

    @Test
    void startAndCancelOfEntitiesAndTheApplicationFollowedByTheStatus() {
        IndexableGroup group = injector.getInstance(GroupIndexingRegistry.class).findIndexableGroupByKey(APP).get();
        assertEquals(ExternalStorageServiceImpl.PEGA_BI, group.getExternalStorageType());
        // With no progress row yet, the entity reads NOT_STARTED.
        assertEquals(EntityStatusInfo.NOT_STARTED, state("Orders"));

        commands.startEntityBatchIndexing(APP, "Orders");
        // An entity the model does not name is only logged.
        commands.startEntityBatchIndexing(APP, "Invoices");
        // Commits the started progress before the statuses are read.
        thread.getDatabase().commit();
        assertEquals(APP, status.getBIStatusInfo(APP).getAppId());
        Map<String, EntityStatusInfo> statuses = status.getBIStatusInfo(APP).getEntityStatuses();
        // Key order follows the model's declaration order, Orders then Customers.
        assertEquals(List.of("Orders", "Customers"), List.copyOf(statuses.keySet()));
        assertEquals(EntityStatusInfo.IN_PROGRESS, statuses.get("Orders").getStatus());
        assertEquals(EntityStatusInfo.NOT_STARTED, statuses.get("Customers").getStatus());
        // An entity the model does not name still reads NOT_STARTED instead of failing.
        assertEquals(EntityStatusInfo.NOT_STARTED, state("Invoices"));

        commands.cancelEntityBatchIndexing(APP, "Orders");
        thread.getDatabase().commit();
        assertEquals(EntityStatusInfo.CANCELED, state("Orders"));

        // Starting the whole application moves the cancelled Orders back to IN_PROGRESS together
        // with Customers.
        commands.startAppBatchIndexing(APP);
        thread.getDatabase().commit();
        assertEquals(EntityStatusInfo.IN_PROGRESS, state("Orders"));
        assertEquals(EntityStatusInfo.IN_PROGRESS, state("Customers"));
        commands.cancelAppBatchIndexing(APP);
        thread.getDatabase().commit();
        assertEquals(EntityStatusInfo.CANCELED, state("Orders"));
        assertEquals(EntityStatusInfo.CANCELED, state("Customers"));
        // An unknown application is only logged.
        commands.startAppBatchIndexing("NoSuchApp");
    }

    @Test
    void anEntityAddedToTheApplicationReplacesOneOfTheSameName() {
        // Each map has one entry per property, so the replacing Orders below, with two entries,
        // must end with two property names.
        commands.tempAddIndexableEntity(APP, "Invoices", "Data-BI21-Invoice", ImmutableBiMap.of("pyID", "ID"));
        commands.tempAddIndexableEntity(APP, "Orders", "Data-BI21-Order2", ImmutableBiMap.of("pyID", "ID", "pyTotal", "Total"));
        IndexableGroup group = injector.getInstance(GroupIndexingRegistry.class).findIndexableGroupByKey(APP).get();
        // Three entities: Customers is kept, Invoices is added and Orders is replaced rather than
        // duplicated.
        assertEquals(List.of("Customers", "Invoices", "Orders"), group.getEntities().stream().map(e -> e.getEntityName()).sorted().toList());
        // The replacement carries the new class name.
        assertEquals("Data-BI21-Order2", group.findEntity("Orders").get().getDbClassName());
        assertEquals(2, group.findEntity("Orders").get().getDirectStructure().getPropertyNames().size());
        // The additions leave the group's storage type as PegaBI.
        assertEquals(ExternalStorageServiceImpl.PEGA_BI, group.getExternalStorageType());
    }
}
