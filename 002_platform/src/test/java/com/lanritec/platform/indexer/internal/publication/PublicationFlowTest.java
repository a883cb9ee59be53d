/*
 * Publishes the platform data model to SRS through the publication API and checks the classes and
 * properties in the published JSON. It then resets the SRS data model and checks that the SRS
 * stub's model map and the stored data model records are both empty. The two static helpers read
 * the published JSON: names collects the "name" text of each element of an array, and
 * publishedClass picks one class out of the model's "classes" array.
 */
package com.lanritec.platform.indexer.internal.publication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanritec.pegarules.priv.datamodeling.DataModelPublicationAPI;
import com.lanritec.pegarules.priv.datamodeling.PublicationResult;
import com.lanritec.platform.indexer.IndexingTestSupport;
import com.lanritec.platform.indexer.internal.publication.facade.ResetDataModelLogic;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** IDX-4: a publication run of the platform model through the SRS flow, and its reset. */
class PublicationFlowTest {

    /**
     * Keeps the array's order, so a position found in the result matches the same element of the
     * array. Through Jackson's path and asText, an element with no "name" adds an empty string
     * instead of throwing.
     */
    static List<String> names(JsonNode aArray) {
        List<String> names = new ArrayList<>();
        aArray.forEach(node -> names.add(node.path("name").asText()));
        return names;
    }

    /**
     * Returns the first class whose name matches. A model with no "classes" array iterates as
     * empty and also ends in the AssertionError, which prints the whole model so the failure shows
     * what was published.
     */
    static JsonNode publishedClass(JsonNode aModel, String aName) {
        for (JsonNode node : aModel.path("classes")) {
            if (aName.equals(node.path("name").asText())) {
                return node;
            }
        }
        throw new AssertionError("No class " + aName + " in " + aModel);
    }

    @Test
    void platformModelCarriesTheAddedPropertiesAndVirtualEntitiesAndResetRemovesIt() throws Exception {
        // 3_600_000 ms is a one-hour service token lifetime, so the token stays valid for the
        // whole test; try-with-resources closes the support when the test ends.
        try (IndexingTestSupport support = new IndexingTestSupport(3_600_000L)) {
            PublicationResult result = support.injector.getInstance(DataModelPublicationAPI.class)
                    .publishModel("SRS", List.of(PublicationConstants.PLATFORM_MODEL));
            // The issues list becomes the failure message, so a failed publication shows why.
            assertTrue(result.isSuccessful(), result.getIssues().toString());

            JsonNode model = support.srs.getModels().get("PlatformDefaultRules");
            // Names are kept in array order so that indexOf below finds the matching element of
            // Work-'s properties array.
            List<String> work = names(publishedClass(model, "Work-").path("properties"));
            assertTrue(work.containsAll(List.of("pyClassGroup", "_instancename", "_isexternal", "_attachments", "pyStatusWork", "pzInsKey")), work.toString());
            assertTrue(names(publishedClass(model, "Data-").path("properties")).contains("_isexternal"));
            assertTrue(names(publishedClass(model, "Rule-").path("properties")).containsAll(List.of("_isexternal", "_ruleCollapse")));
            // the case attachments are an embedded class: the pages of Work-'s _attachments
            JsonNode attachments = publishedClass(model, "Work-").path("properties").get(work.indexOf("_attachments"));
            assertTrue(names(attachments.path("properties")).contains("_attachmentContent"), attachments.toString());
            // The virtual @AllRules class must name Rule- as its first parent.
            assertEquals("Rule-", publishedClass(model, "@AllRules").path("parents").get(0).asText());
            assertTrue(publishedClass(model, "@OtherDataInstances").path("unstructured").asBoolean());
            // Sorting makes the check ignore publication order while still requiring exactly these
            // five classes.
            assertEquals(List.of("@AllRules", "@OtherDataInstances", "Data-", "Rule-", "Work-"),
                    names(model.path("classes")).stream().sorted().toList());

            ResetDataModelLogic reset = support.injector.getInstance(ResetDataModelLogic.class);
            assertTrue(reset.execute("SRS").isSuccessful());
            // The reset's database work is committed before the two emptiness checks.
            support.thread.getDatabase().commit();
            assertTrue(support.srs.getModels().isEmpty());
            // The cast reaches list(), which must find no instance of the data model class left
            // after the reset.
            assertTrue(((com.lanritec.pegarules.data.external.access.EngineDatabase) support.thread.getDatabase())
                    .list(PublicationConstants.DATA_MODEL_CLASS).isEmpty());
        }
    }
}
