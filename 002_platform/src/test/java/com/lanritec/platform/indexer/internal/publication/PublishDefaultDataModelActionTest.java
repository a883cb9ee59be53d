/*
 * Runs the SRS publish-default-data-model capability through the capability checker, first while
 * it is off and then after toggling it on. While off, the run succeeds but publishes nothing. Once
 * on, it publishes the platform and Applications models in that order and starts indexing progress
 * for the two virtual entities. Consuming the batch queue must then index rule and relevant-record
 * instances into the "deployment" index. The PROGRESS SQL runs before and after, so runs do not
 * see each other's progress rows or queue messages.
 */
package com.lanritec.platform.indexer.internal.publication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanritec.pegarules.priv.search.nextgen.CapabilityChecker;
import com.lanritec.pegarules.priv.search.nextgen.ExecutionResult;
import com.lanritec.pegarules.priv.search.nextgen.SearchCapability;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.IndexingTestSupport;
import com.lanritec.platform.search.CapabilityCheckerImpl;
import com.lanritec.stubs.search.SearchIndexes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** IDX-2: the capability's action publishes the platform and default models and indexes their virtual entities. */
class PublishDefaultDataModelActionTest {
    /**
     * Two statements in one string: they clear the Deployment progress rows and the
     * pzIndexingBatch queue messages.
     */
    private static final String PROGRESS = "DELETE FROM pr_log_indexing_progress WHERE pzappid = 'Deployment';"
            + " DELETE FROM pr_sys_queue_messages WHERE pyqueuename = 'pzIndexingBatch'";

    @Test
    void publishesBothModelsAndStartsIndexingOfTheTwoEntities() throws Exception {
        try (IndexingTestSupport support = new IndexingTestSupport(3_600_000L)) {
            support.sql(PROGRESS);
            PublicationAPIImplTest.caseTypeWithRelevantProperties(support);
            // the batch indexing queue, as the node registers it
            IndexingTestSupport.registerBatchQueue(support.injector);
            CapabilityCheckerImpl checker = (CapabilityCheckerImpl) support.injector.getInstance(CapabilityChecker.class);
            // Executing a capability that is off still counts as successful; the next assertion
            // proves nothing was published.
            assertTrue(checker.execute(SearchCapability.SRS_PUBLISH_DEFAULT_DATA_MODEL).isSuccessful());
            assertTrue(support.srs.getModels().isEmpty(), "the capability is off");

            // toggle flips the capability, here from off to on.
            checker.toggle(SearchCapability.SRS_PUBLISH_DEFAULT_DATA_MODEL);
            ExecutionResult result = checker.execute(SearchCapability.SRS_PUBLISH_DEFAULT_DATA_MODEL);
            assertTrue(result.isSuccessful(), result.getIssues().toString());
            // List.copyOf keeps the key set's iteration order, so this asserts the publication
            // order as well as the two names.
            assertEquals(List.of("PlatformDefaultRules", "Applications"), List.copyOf(support.srs.getModels().keySet()));

            // executeRDB fills this list page's pxResults with one row page per result; ORDER BY
            // makes the result comparable to a fixed list.
            ClipboardPage rows = support.thread.createPage("Code-Pega-List", "");
            support.thread.getDatabase().executeRDB(
                    "SELECT pzentityname FROM pr_log_indexing_progress WHERE pzappid = 'Deployment' ORDER BY pzentityname", rows);
            List<String> started = new ArrayList<>();
            rows.getProperty("pxResults").forEach(row -> started.add(row.getPageValue().getString("pzentityname")));
            assertEquals(List.of("@AllRules", "@OtherDataInstances"), started);

            // their instances are those of the rules and of the data instances
            if (SearchIndexes.get().exists("deployment")) {
                SearchIndexes.get().drop("deployment");
            }
            // The action's work is committed before the batch queue is consumed.
            support.thread.getDatabase().commit();
            IndexingTestSupport.consumeBatchQueue(support.injector);
            // A count above zero for each class shows that both virtual entities were indexed:
            // rule instances and data instances.
            assertTrue(SearchIndexes.get().count("deployment", Map.of("pxObjClass", "Rule-Obj-CaseType"), null) > 0);
            assertTrue(SearchIndexes.get().count("deployment", Map.of("pxObjClass", "Data-Tag-RelevantRecord"), null) > 0);
            // Rolls back what is left uncommitted, then clears progress and queue rows for later
            // runs.
            support.thread.getDatabase().rollback();
            support.sql(PROGRESS);
        }
    }
}
