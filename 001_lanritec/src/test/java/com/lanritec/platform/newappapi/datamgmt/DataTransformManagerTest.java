/*
 * Tests validateFieldsMapping of the injected DataTransformManager against the Customer schema of
 * the customer spec and against a Node schema that refers to itself. Each test builds candidate
 * fields from dotted labels and passes them with a schema, the whole OpenAPI model and an
 * operation path. It then reads the returned JSON: a map from each label to its array of errors
 * under field_validation_results, messages about parents absent from the labels under
 * missing_field_definitions, and the schema's own dotted paths under openapi_schema_fields. setUp
 * builds a new Engine, so each test starts on emptied record tables.
 */
package com.lanritec.platform.newappapi.datamgmt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanritec.pegarules.priv.newapplication.datamgmt.manager.DataTransformManager;
import com.lanritec.pegarules.priv.newapplication.datamgmt.model.CandidateField;
import com.lanritec.platform.newappapi.datamgmt.utils.OASUtils;

import io.swagger.v3.oas.models.OpenAPI;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** DM-4: the field mapping check against an OpenAPI schema. */
class DataTransformManagerTest {
    private DataTransformManager transforms;
    private OpenAPI openAPI;

    @BeforeEach
    void setUp() throws Exception {
        // A new Engine per test clears the record tables and replaces the current thread, so
        // nothing carries over from an earlier test.
        transforms = new Engine().injector.getInstance(DataTransformManager.class);
        openAPI = OASUtils.getOpenAPI(Specs.CUSTOMERS);
    }

    /**
     * Each field carries only a label; a dotted label such as contact.phone is checked along with
     * its parent contact, as the second test shows.
     */
    private static List<CandidateField> fields(String... aLabels) {
        List<CandidateField> fields = new ArrayList<>();
        for (String label : aLabels) {
            CandidateField field = new CandidateField();
            field.setLabel(label);
            fields.add(field);
        }
        return fields;
    }

    @Test
    void matchingMappingHasNoErrors() {
        // Every label here names a Customer property, nested ones included, and the path is the
        // lookup operation.
        JSONObject result = transforms.validateFieldsMapping(fields("name", "address", "address.city", "orders", "orders.total"),
                openAPI.getComponents().getSchemas().get("Customer"), openAPI, "/customers/{id}");

        JSONObject fieldResults = (JSONObject) result.get("field_validation_results");
        // One key per label: five labels give five keys, each with an empty error array.
        assertEquals(5, fieldResults.size());
        fieldResults.values().forEach(errors -> assertTrue(((JSONArray) errors).isEmpty()));
        assertFalse(result.containsKey("missing_field_definitions"));
        // Schema paths start with a dot and include properties no field maps, such as id and
        // number inside the orders items.
        assertTrue(((JSONArray) result.get("openapi_schema_fields")).containsAll(List.of(".id", ".address.zip", ".orders.number")));
    }

    @Test
    void fieldsTheSchemaLacksAreReported() {
        // email is not a Customer property, and contact, the parent of contact.phone, is absent
        // both from the schema and from the labels.
        JSONObject result = transforms.validateFieldsMapping(fields("name", "email", "contact.phone"),
                openAPI.getComponents().getSchemas().get("Customer"), openAPI, "/customers");

        JSONObject fieldResults = (JSONObject) result.get("field_validation_results");
        assertTrue(((JSONArray) fieldResults.get("name")).isEmpty());
        JSONArray email = (JSONArray) fieldResults.get("email");
        assertEquals(1, email.size());
        // The error names the path with a leading dot and the operation path it was checked for.
        assertTrue(((JSONObject) email.get(0)).get("error").toString().contains("doesn't exist in open API specification: .email for /customers"));
        JSONArray phone = (JSONArray) fieldResults.get("contact.phone");
        // contact.phone gets two errors; only the first, about its parent .contact, is checked
        // here.
        assertEquals(2, phone.size());
        assertTrue(((JSONObject) phone.get(0)).get("error").toString().startsWith("Missing structural property definition for .contact"));
        assertEquals(List.of("Missing parent field contact which is used by contact.phone field"), result.get("missing_field_definitions"));
    }

    @Test
    void aSchemaThatHoldsItselfGivesItsPaths() throws Exception {
        OpenAPI tree = OASUtils.getOpenAPI(Specs.TREE);
        // Node holds itself through the items of children, so children.children resolves by
        // following the same reference again; the test passes only if the call returns with no
        // errors.
        JSONObject result = transforms.validateFieldsMapping(fields("meta", "children", "children.children"),
                tree.getComponents().getSchemas().get("Node"), tree, "/nodes");

        ((JSONObject) result.get("field_validation_results")).values().forEach(errors -> assertTrue(((JSONArray) errors).isEmpty()));
    }
}
