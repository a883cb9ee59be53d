/*
 * Tests when ModelChangeRequestHandler publishes a model change, and that saving a relevant record
 * queues a change that republishes the application's model. Each test runs inside an
 * IndexingTestSupport closed by try-with-resources. Publications are counted by listing the
 * published data model records and then deleting them, so each count covers only the handle calls
 * since the previous count.
 */
package com.lanritec.platform.indexer.internal.publication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import com.google.inject.Key;
import com.lanritec.pegarules.data.external.access.EngineDatabase;
import com.lanritec.pegarules.exec.external.basic.SystemSettings;
import com.lanritec.pegarules.priv.datamodeling.DataModelPublicationAPI;
import com.lanritec.pegarules.priv.datamodeling.DataModelPublicationAPI.ApplicationData;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.IndexingTestSupport;
import com.lanritec.platform.indexer.internal.publication.processing.ModelChangeRequest;
import com.lanritec.platform.indexer.internal.publication.processing.ModelChangeRequestHandler;
import com.lanritec.platform.search.dispatcher.ExternalStorageServiceImpl;
import com.lanritec.platform.search.dispatcher.Indexing;

import java.time.Clock;
import java.util.List;

import org.junit.jupiter.api.Test;

/** IDX-5: a model change is published once after the debounce; changes not allowed are not; a saved relevant record queues one. */
class ModelChangeRequestHandlerTest {

    /**
     * Builds an application change for the search service. Its timestamp also forms the change id
     * and tracking id; for example, 5 gives "change-5" and "track-5".
     */
    private static ModelChangeRequest change(String aRuleset, long aTimestamp) {
        return ModelChangeRequest.ofApplication(ExternalStorageServiceImpl.SEARCH_SERVICE, PublicationConstants.APPLICATIONS,
                aRuleset, "change-" + aTimestamp, aTimestamp, "track-" + aTimestamp);
    }

    /** The published records, removed after counting. */
    private static int published(IndexingTestSupport aSupport) throws Exception {
        int count = ((EngineDatabase) aSupport.thread.getDatabase()).list(PublicationConstants.DATA_MODEL_CLASS).size();
        // Clearing the table makes the next count start from zero.
        aSupport.sql("DELETE FROM pr_sys_bi_publisheddatamodel");
        return count;
    }

    @Test
    void publishesOnceAfterTheDebounceAndNotWhenNotAllowed() throws Exception {
        try (IndexingTestSupport support = new IndexingTestSupport(3_600_000L)) {
            ModelChangeRequestHandler handler = support.injector.getInstance(ModelChangeRequestHandler.class);
            Clock clock = support.injector.getInstance(Key.get(Clock.class, Indexing.class));
            SystemSettings settings = support.injector.getInstance(SystemSettings.class);
            // One second behind the indexing clock, so the first change is already in the past.
            long before = clock.millis() - 1_000L;

            // The first change is published exactly once.
            handler.handle(change(null, before), null);
            assertEquals(1, published(support));
            // made before the last publication started: already in it
            handler.handle(change(null, before + 1), null);
            assertEquals(0, published(support));

            // Two changes, each stamped a second ahead of now, are refused in turn: one from a
            // ruleset just marked ignored, then one made while automatic updates are off.
            settings.setDynamic("indexing", "model/ignoredRulesets", "IdxIgnored");
            handler.handle(change("IdxIgnored", clock.millis() + 1_000L), null);
            settings.setDynamic("indexing", "model/automaticUpdate", "false");
            handler.handle(change(null, clock.millis() + 1_000L), null);
            assertEquals(0, published(support));

            settings.setDynamic("indexing", "model/automaticUpdate", "true");
            // With automatic updates back on, a change from IdxApp publishes again. IdxApp is not
            // the ignored ruleset, which is still IdxIgnored.
            handler.handle(change("IdxApp", clock.millis() + 1_000L), null);
            assertEquals(1, published(support));
        }
    }

    @Test
    void savedRelevantRecordOfAnApplicationWithAPublishedModelQueuesItsChange() throws Exception {
        // Run both before and after the test body, so no IdxApp application row outlives the test.
        String cleanUp = "DELETE FROM pr4_rule_application WHERE pyproductname = 'IdxApp'";
        try (IndexingTestSupport support = new IndexingTestSupport(3_600_000L)) {
            // Clears leftover application rows and pending pzIndexingBatch messages, so the
            // consumed count is exactly the one change queued here.
            support.sql(cleanUp + "; DELETE FROM pr_sys_queue_messages WHERE pyqueuename = 'pzIndexingBatch'");
            IndexingTestSupport.registerBatchQueue(support.injector);
            PublicationAPIImplTest.caseTypeWithRelevantProperties(support);
            ClipboardPage application = support.thread.createPage("Rule-Application", "");
            application.putString("pyProductName", "IdxApp");
            application.putString("pyProductVersion", "01.01.01");
            // as a built application keeps them: one pyRuleSet, its rulesets with versions in pyRuleSetList
            application.putString("pyRuleSet", "IdxApp");
            application.getProperty("pyRuleSetList").add("IdxApp:01-01");
            support.thread.getDatabase().save(application, false, false);
            // The model is published first, because only an application with a published model is
            // expected to queue a change when a relevant record is saved.
            support.injector.getInstance(DataModelPublicationAPI.class).publishModel("SRS", List.of(new ApplicationData("IdxApp", "01.01.01")));

            // Saving this relevant record for property Total in ruleset IdxApp is what queues the
            // change.
            support.save("Data-Tag-RelevantRecord", "pyClassName", "Idx-Work-Order", "pyRecordType", "Rule-Obj-Property", "pyPurpose", "",
                    "pyRecordIdentifier", "Idx-Work-Order!Total", "pxContextClass", "Idx-Work-Order", "pxRecordType", "Rule-Obj-Property",
                    "pxRecordInsId", "IDX-WORK-ORDER!TOTAL", "pxIsActive", "true", "pyRuleSetName", "IdxApp");
            // One message is consumed; its republished IdxApp model then includes TOTAL.
            assertEquals(1, IndexingTestSupport.consumeBatchQueue(support.injector));
            JsonNode order = PublicationFlowTest.publishedClass(support.srs.getModels().get("IdxApp"), "Idx-Work-Order");
            assertTrue(PublicationFlowTest.names(order.path("properties")).contains("TOTAL"), order.toString());
            support.sql(cleanUp);
        }
    }
}
