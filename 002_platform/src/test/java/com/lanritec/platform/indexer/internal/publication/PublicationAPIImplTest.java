/*
 * Tests publishModel and unPublishModel of DataModelPublicationAPI against the search service kept
 * by IndexingTestSupport, and that a refused publication returns a single issue.
 * caseTypeWithRelevantProperties is shared with ModelChangeRequestHandlerTest to seed one case
 * type with relevant properties.
 */
package com.lanritec.platform.indexer.internal.publication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanritec.pegarules.priv.datamodeling.DataModelPublicationAPI;
import com.lanritec.pegarules.priv.datamodeling.DataModelPublicationAPI.ApplicationData;
import com.lanritec.pegarules.priv.datamodeling.PublicationResult;
import com.lanritec.platform.indexer.IndexingTestSupport;
import com.lanritec.platform.indexer.internal.publication.error.PublicationErrorCodes;

import java.util.List;

import org.junit.jupiter.api.Test;

/** IDX-3: publishModel / unPublishModel of applications through the controller, and a refused publication. */
class PublicationAPIImplTest {
    /**
     * Two applications with the same version, published together with the platform model.
     */
    private static final ApplicationData ONE = new ApplicationData("IdxAppOne", "01.01.01");
    private static final ApplicationData TWO = new ApplicationData("IdxAppTwo", "01.01.01");

    /** A case type with a relevant property, and one whose ruleset the settings ignore. */
    static void caseTypeWithRelevantProperties(IndexingTestSupport aSupport) {
        // The case type Idx-Work-Order in ruleset IdxApp, with a String property Amount.
        aSupport.save("Rule-Obj-CaseType", "pyClassName", "Idx-Work-Order", "pyRuleName", "pyDefault", "pyRuleSet", "IdxApp");
        aSupport.save("Rule-Obj-Property", "pyClassName", "Idx-Work-Order", "pyPropertyName", "Amount", "pyPropertyMode", "String");
        // Two relevant records: Amount in IdxApp and Secret in IdxHidden. pxRecordInsId is the
        // identifier in upper case, for example IDX-WORK-ORDER!AMOUNT.
        for (String[] property : new String[][] {{"Amount", "IdxApp"}, {"Secret", "IdxHidden"}}) {
            aSupport.save("Data-Tag-RelevantRecord", "pyClassName", "Idx-Work-Order", "pyRecordType", "Rule-Obj-Property", "pyPurpose", "",
                    "pyRecordIdentifier", "Idx-Work-Order!" + property[0], "pxContextClass", "Idx-Work-Order",
                    "pxRecordType", "Rule-Obj-Property", "pxRecordInsId", ("Idx-Work-Order!" + property[0]).toUpperCase(),
                    "pxIsActive", "true", "pyRuleSetName", property[1]);
        }
    }

    @Test
    void publishesAndRemovesTheModelsOfTwoApplications() throws Exception {
        // Set before the support is built so IdxHidden is ignored; the finally clears it even on
        // failure, so other tests do not inherit it.
        System.setProperty("indexing/model/ignoredRulesets", "IdxHidden");
        try (IndexingTestSupport support = new IndexingTestSupport(3_600_000L)) {
            caseTypeWithRelevantProperties(support);
            DataModelPublicationAPI api = support.injector.getInstance(DataModelPublicationAPI.class);

            PublicationResult result = api.publishModel("SRS", List.of(ONE, TWO, PublicationConstants.PLATFORM_MODEL));
            assertTrue(result.isSuccessful(), result.getIssues().toString());
            // The platform model is stored under the key PlatformDefaultRules.
            assertTrue(support.srs.getModels().keySet().containsAll(List.of("IdxAppOne", "IdxAppTwo", "PlatformDefaultRules")));
            JsonNode order = PublicationFlowTest.publishedClass(support.srs.getModels().get("IdxAppTwo"), "Idx-Work-Order");
            List<String> properties = PublicationFlowTest.names(order.path("properties"));
            // The published class holds the relevant Amount and also pxInsName, while Secret is
            // left out because its ruleset is ignored.
            assertTrue(properties.contains("Amount") && properties.contains("pxInsName"), properties.toString());
            assertFalse(properties.contains("Secret"), "a property of an ignored ruleset");

            assertTrue(api.unPublishModel("SRS", List.of(ONE, TWO)).isSuccessful());
            // Unpublishing the two applications leaves only the platform model.
            assertEquals(List.of("PlatformDefaultRules"), List.copyOf(support.srs.getModels().keySet()));
        } finally {
            System.clearProperty("indexing/model/ignoredRulesets");
        }
    }

    @Test
    void refusedPublicationBecomesOneIssueOfBothCommands() throws Exception {
        try (IndexingTestSupport support = new IndexingTestSupport(-60_000L)) {
            PublicationResult result = support.injector.getInstance(DataModelPublicationAPI.class)
                    .publishModel("SRS", List.of(ONE, PublicationConstants.PLATFORM_MODEL));
            // The refusal yields exactly one issue, the ERR_INVALID_SERVER_RESPONSE entry, and no
            // model reaches the service.
            assertEquals(List.of(PublicationErrorCodes.ERRORS.get("ERR_INVALID_SERVER_RESPONSE")), result.getIssues());
            assertTrue(support.srs.getModels().isEmpty());
        }
    }
}
