/*
 * Each test builds its own Engine, parses an OpenAPI document from Specs and runs
 * generateDataModel on a chosen component schema. It then reads back the rule and data records
 * that were stored. Class and property names are checked as exact lists of record keys, so an
 * extra, missing or renamed record fails the test.
 */
package com.lanritec.platform.newappapi.datamgmt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanritec.pegarules.priv.newapplication.datamgmt.manager.DataModelManager;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.platform.newappapi.datamgmt.utils.OASUtils;

import io.swagger.v3.oas.models.OpenAPI;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** DM-3: a data model from an OpenAPI schema with an embedded object and an array of objects. */
class DataModelManagerTest {
    private static final String CUSTOMER = Engine.DATA_CLASS + "-Customer";

    @Test
    void generateDataModelCreatesClassesAndProperties() throws Exception {
        Engine engine = new Engine();
        OpenAPI openAPI = OASUtils.getOpenAPI(Specs.CUSTOMERS);
        DataModelManager models = engine.injector.getInstance(DataModelManager.class);

        // The root class CUSTOMER gets no class record from this call; only the two nested types
        // below do.
        models.generateDataModel(CUSTOMER, openAPI, openAPI.getComponents().getSchemas().get("Customer"), Engine.CONFIG);

        assertEquals(List.of("Rule-Obj-Class " + CUSTOMER + "-Address", "Rule-Obj-Class " + CUSTOMER + "-Orders"),
                engine.records("pr4_rule", "Rule-Obj-Class"));
        // Nine properties: five on Customer, two on Address and two on Orders, which is also why
        // nine relevant-record tags are expected below.
        assertEquals(List.of(CUSTOMER + "!Address", CUSTOMER + "!Age", CUSTOMER + "!Id", CUSTOMER + "!Name", CUSTOMER + "!Orders",
                        CUSTOMER + "-Address!City", CUSTOMER + "-Address!Zip", CUSTOMER + "-Orders!Number", CUSTOMER + "-Orders!Total"),
                engine.records("pr4_rule", "Rule-Obj-Property").stream().map(key -> key.substring("Rule-Obj-Property ".length())).toList());

        ClipboardPage orders = engine.thread.getDatabase().open("Rule-Obj-Property " + CUSTOMER + "!Orders", false);
        // The array of objects becomes a PageList whose page class is the nested class, while the
        // embedded object's class derives from the data class.
        assertEquals("PageList", orders.getString("pyPropertyMode"));
        assertEquals(CUSTOMER + "-Orders", orders.getString("pyPageClass"));
        ClipboardPage address = engine.thread.getDatabase().open("Rule-Obj-Class " + CUSTOMER + "-Address", false);
        assertEquals(Engine.DATA_CLASS, address.getString("pyDerivesFrom"));
        assertEquals("Integer", engine.thread.getDatabase().open("Rule-Obj-Property " + CUSTOMER + "!Age", false).getString("pyStringType"));
        assertEquals(9, engine.records("pr_data", "Data-Tag-RelevantRecord").size());
    }

    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void aFreeFormObjectAndASchemaThatHoldsItselfAreWalkedToTheirEnd() throws Exception {
        Engine engine = new Engine();
        OpenAPI openAPI = OASUtils.getOpenAPI(Specs.TREE);
        String node = Engine.DATA_CLASS + "-Node";

        engine.injector.getInstance(DataModelManager.class).generateDataModel(node, openAPI, openAPI.getComponents().getSchemas().get("Node"), Engine.CONFIG);

        // The expected list shows the nesting ending at Node-Children-Children and
        // Node-Children-Meta.
        assertEquals(List.of("Rule-Obj-Class " + node + "-Children", "Rule-Obj-Class " + node + "-Children-Children",
                "Rule-Obj-Class " + node + "-Children-Meta", "Rule-Obj-Class " + node + "-Meta"), engine.records("pr4_rule", "Rule-Obj-Class"));
    }

    @Test
    void blankClassNameIsRefused() throws Exception {
        DataModelManager models = new Engine().injector.getInstance(DataModelManager.class);
        // The OpenAPI arguments are null, so the blank name must be refused before either is read.
        assertThrows(IllegalArgumentException.class, () -> models.generateDataModel(" ", null, null, Engine.CONFIG));
    }
}
