/*
 * Verifies how stored data model records become registry groups. Records of the search storage are
 * merged into the single SRS deployment group, records of an unconfigured storage are ignored, and
 * removing a record shrinks the group. It also checks the stale-model guard, which loads the model
 * when a request names an unknown entity or carries a newer publication time. The guard is tested
 * both when the handler is called directly and when a queued request reaches a node started
 * without the model. Each test owns an IndexingTestSupport closed by try-with-resources, and the
 * record helper commits every model page so later reads see it.
 */
package com.lanritec.platform.indexer.internal.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Injector;
import com.google.inject.Key;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.IndexingTestSupport;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.model.IndexableGroup;
import com.lanritec.platform.indexer.engine.facade.queue.QueueFacade;
import com.lanritec.platform.indexer.engine.model.management.DataModelUpdater;
import com.lanritec.platform.indexer.engine.model.registry.EntityIndexingRegistry;
import com.lanritec.platform.indexer.engine.model.registry.GroupIndexingRegistry;
import com.lanritec.platform.indexer.engine.model.registry.RegistryUpdateTrigger;
import com.lanritec.platform.indexer.internal.engine.facade.queue.IndexingQueueFacade;
import com.lanritec.platform.indexer.internal.engine.processing.request.SafeModelUpdaterHandler;
import com.lanritec.platform.indexer.internal.engine.processing.request.entity.EntityIndexRequest;
import com.lanritec.platform.indexer.internal.publication.flow.DataModelPageWriter;
import com.lanritec.platform.indexer.internal.storage.srs.SRSConstants;
import com.lanritec.platform.indexer.publication.model.PublishedClass;
import com.lanritec.platform.indexer.publication.model.PublishedDataModel;
import com.lanritec.platform.search.dispatcher.ExternalStorageServiceImpl;
import com.lanritec.platform.search.dispatcher.Indexing;
import com.lanritec.stubs.search.SearchIndexes;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** IDX-11: model pages loaded by storage into the Deployment group; IDX-10: the stale-model guard, also on the batch queue. */
class DataModelLoadTest {

    /** A stored model record of the storage holding one class. */
    private static ClipboardPage record(IndexingTestSupport aSupport, ExternalStorageServiceImpl aStorage, String aApp, String aClass) {
        // The model holds a single class keyed by pzInsKey.
        PublishedDataModel model = new PublishedDataModel(aApp, null);
        PublishedClass publishedClass = new PublishedClass(aClass);
        publishedClass.addClassKey("pzInsKey");
        model.addClass(publishedClass);
        // The writer turns the model into the record page of the given storage. Saving and
        // committing it lets the updater find it among the stored records.
        ClipboardPage page = aSupport.injector.getInstance(DataModelPageWriter.class).toModelPage(model, aStorage);
        aSupport.thread.getDatabase().save(page, false, false);
        aSupport.thread.getDatabase().commit();
        return page;
    }

    private static List<String> entities(IndexableGroup aGroup) {
        // Names are sorted so the assertions do not depend on registry order.
        return aGroup.getEntities().stream().map(IndexableEntity::getEntityName).sorted().collect(Collectors.toList());
    }

    @Test
    void pagesOfTwoStoragesAreGroupedAndTheSearchOnesMergedIntoDeployment() throws Exception {
        try (IndexingTestSupport support = new IndexingTestSupport(3_600_000L)) {
            ClipboardPage one = record(support, ExternalStorageServiceImpl.SEARCH_SERVICE, "IdxOne", "Idx-Work-A");
            ClipboardPage two = record(support, ExternalStorageServiceImpl.SEARCH_SERVICE, "IdxTwo", "Idx-Data-B");
            ClipboardPage bi = record(support, ExternalStorageServiceImpl.PEGA_BI, "IdxBI", "Idx-Data-C");
            DataModelUpdater updater = support.injector.getInstance(DataModelUpdater.class);
            GroupIndexingRegistry registry = support.injector.getInstance(GroupIndexingRegistry.class);

            // Only one of the two search records is passed in, together with the BI record.
            updater.updateDataModels(List.of(one, bi), RegistryUpdateTrigger.MODEL_CHANGE);
            IndexableGroup deployment = registry.findIndexableGroupByKey(SRSConstants.SRS_DEPLOYMENT).orElseThrow();
            // every record of the storage is read again, not only the changed one; the BI storage is not configured
            assertEquals(List.of("Idx-Data-B", "Idx-Work-A"), entities(deployment));
            // Two database keys, one for each search record merged into the group.
            assertEquals(2, deployment.getDatabaseKeys().size());
            // The entity is expected to carry the deployment group's name, not the application
            // name of its record.
            assertEquals(SRSConstants.SRS_DEPLOYMENT, deployment.getEntities().get(0).getGroupName());
            assertEquals(ExternalStorageServiceImpl.SEARCH_SERVICE, deployment.getExternalStorageType());
            // No group appears under the BI record's application name.
            assertFalse(registry.findIndexableGroupByKey("IdxBI").isPresent());

            // The stored record is deleted and committed first. Removal then reports true because
            // its key belonged to the loaded group.
            support.thread.getDatabase().delete(one.getString("pzInsKey"), false, false, true, null);
            support.thread.getDatabase().commit();
            assertTrue(updater.removeDataModelByDatabaseKey(one.getString("pzInsKey"), RegistryUpdateTrigger.MODEL_CHANGE));
            assertEquals(List.of("Idx-Data-B"), entities(registry.findIndexableGroupByKey(SRSConstants.SRS_DEPLOYMENT).orElseThrow()));
            // The BI record never produced a group, so removing its key reports false.
            assertFalse(updater.removeDataModelByDatabaseKey(bi.getString("pzInsKey"), RegistryUpdateTrigger.MODEL_CHANGE));
        }
    }

    @Test
    void unknownOrStaleEntityReloadsTheModelCurrentOneDoesNot() throws Exception {
        try (IndexingTestSupport support = new IndexingTestSupport(3_600_000L)) {
            ClipboardPage page = record(support, ExternalStorageServiceImpl.SEARCH_SERVICE, "IdxOne", "Idx-Work-A");
            GroupIndexingRegistry registry = support.injector.getInstance(GroupIndexingRegistry.class);
            SafeModelUpdaterHandler handler = support.injector.getInstance(SafeModelUpdaterHandler.class);
            ClipboardPage request = support.thread.createPage("Data-Indexing-Request", "");
            // The request names the entity by its key in the deployment group, which this node has
            // not loaded yet.
            request.putString("pyEntityName", IndexableEntity.createKey(SRSConstants.SRS_DEPLOYMENT, "Idx-Work-A"));

            // unknown on this node: loaded
            handler.handle(request);
            IndexableGroup loaded = registry.findIndexableGroupByKey(SRSConstants.SRS_DEPLOYMENT).orElseThrow();
            long published = loaded.getPublicationTime();
            // The loaded group's publication time is the record's pxSaveDateTime in milliseconds.
            assertEquals(page.getDate("pxSaveDateTime").getTime(), published);

            // An equal publication time counts as current, and the registry keeps the very same
            // group instance.
            request.putString("pzAppPublicationTime", Long.toString(published));
            handler.handle(request);
            assertSame(loaded, registry.findIndexableGroupByKey(SRSConstants.SRS_DEPLOYMENT).orElseThrow());

            // A time one millisecond newer than the loaded model replaces the group with a new
            // instance.
            request.putString("pzAppPublicationTime", Long.toString(published + 1));
            handler.handle(request);
            assertNotSame(loaded, registry.findIndexableGroupByKey(SRSConstants.SRS_DEPLOYMENT).orElseThrow());
        }
    }

    @Test
    void queuedRequestOfAnEntityThisNodeDoesNotKnowLoadsTheModelBeforeItIsResolved() throws Exception {
        try (IndexingTestSupport support = new IndexingTestSupport(3_600_000L)) {
            // Messages left on the batch queue by earlier runs are removed, so the consumer count
            // below is exactly one.
            support.sql("DELETE FROM pr_sys_queue_messages WHERE pyqueuename = '" + IndexingQueueFacade.BATCH_QUEUE + "'");
            ClipboardPage page = record(support, ExternalStorageServiceImpl.SEARCH_SERVICE, "IdxOne", "Data-Idx-A");
            String key = IndexableEntity.createKey(SRSConstants.SRS_DEPLOYMENT, "Data-Idx-A");
            // a node that knows the model queues the entity's re-index request
            IndexingTestSupport.registerBatchQueue(support.injector);
            support.injector.getInstance(DataModelUpdater.class).updateDataModels(List.of(page), RegistryUpdateTrigger.MODEL_CHANGE);
            support.injector.getInstance(Key.get(QueueFacade.class, Indexing.Batch.class)).enqueue(new EntityIndexRequest("t10",
                    support.injector.getInstance(EntityIndexingRegistry.class).findIndexableEntityByKey(key).orElseThrow()));
            // The commit makes the queued message visible to the second node's consumer.
            support.thread.getDatabase().commit();
            // A document of the entity's class placed in the deployment index. Its absence after
            // consumption shows the request ran against the entity.
            SearchIndexes.get().put("deployment", "stale", "{\"pxObjClass\":\"Data-Idx-A\"}");

            // this node starts without the model: its consumer loads it, so the request is resolved and purges the entity
            Injector node = IndexingTestSupport.startNode();
            assertEquals(1, IndexingTestSupport.consumeBatchQueue(node));
            assertTrue(node.getInstance(EntityIndexingRegistry.class).findIndexableEntityByKey(key).isPresent());
            assertNull(SearchIndexes.get().get("deployment", "stale"));
        }
    }
}
