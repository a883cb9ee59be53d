package com.lanritec.platform.newappapi.datamgmt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanritec.pegarules.priv.newapplication.datamgmt.IRuleGenFactory;
import com.lanritec.pegarules.priv.newapplication.datamgmt.enums.ScalarPropertyType;
import com.lanritec.pegarules.priv.newapplication.datamgmt.exception.RecordAPIException;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** DM-2: each record manager of the injector's rule factory creates its record in the database. */
class RuleGenFactoryTest {
    private static final String CUSTOMER = Engine.DATA_CLASS + "-Customer";

    private Engine engine;
    private IRuleGenFactory factory;

    @BeforeEach
    void setUp() throws Exception {
        engine = new Engine();
        factory = engine.injector.getInstance(IRuleGenFactory.class);
    }

    @Test
    void managersCreateTheirRecords() throws Exception {
        ClipboardPage classRule = factory.getClassManager().createConcreteClass("Customer", "", CUSTOMER, "Data-", Engine.CONFIG);
        assertEquals("Rule-Obj-Class " + CUSTOMER, classRule.getString("pzInsKey"));
        assertEquals("pyGUID", classRule.getProperty("pyKeyDefList").getPageValue(1).getString("pyKeyName"));
        assertEquals(1, classRule.getProperty("pyKeyDefList").size());

        factory.getPropertyManager().createScalarProperty("First name", "", CUSTOMER, ScalarPropertyType.TEXT, Engine.CONFIG);
        factory.getPropertyManager().createScalarProperty("Age", "", CUSTOMER, ScalarPropertyType.INTEGER, Engine.CONFIG);
        assertEquals(List.of("Rule-Obj-Property " + CUSTOMER + "!Age", "Rule-Obj-Property " + CUSTOMER + "!FirstName"),
                engine.records("pr4_rule", "Rule-Obj-Property"));

        factory.getReportDefinitionManager().createDefaultReportDefinition(CUSTOMER, "Customers", List.of("FirstName"), Engine.CONFIG);
        factory.getDataPageManager().createSimulatedListDataPageWithRD("Customer", CUSTOMER, "DataTableEditorReport", "CRM", Engine.CONFIG);
        factory.getViewManager().initializePrimaryFieldsView(CUSTOMER, Engine.CONFIG);
        factory.getViewManager().updatePrimaryFieldsView(CUSTOMER, List.of("FirstName", "Age"));
        factory.getIntegrationSystemManager().createIntegrationSystem("Acme CRM", "crm.png", Engine.CONFIG);
        factory.getCategoryManager().createCategory("CRMCategory", "Acme CRM", "", Engine.CONFIG);
        factory.getApplicationSettingsManager().createResourcePathAppSetting("CRMBaseURL", "Sales", "Sales", "CRMCategory",
                "https://crm.example/api", Engine.CONFIG);
        factory.getAuthProfileManager().createBasicAuth("CRM auth", Engine.CONFIG);

        assertEquals(List.of("Rule-Obj-Report-Definition " + CUSTOMER + "!DataTableEditorReport"), engine.records("pr4_rule", "Rule-Obj-Report-Definition"));
        assertEquals(List.of("Rule-Declare-Pages D_CustomerList"), engine.records("pr4_rule", "Rule-Declare-Pages"));
        assertEquals(List.of("Rule-UI-View " + CUSTOMER + "!pyPrimaryFields"), engine.records("pr4_rule", "Rule-UI-View"));
        assertEquals(List.of("Data-IntegrationSystem AcmeCRM"), engine.records("pr_data", "Data-IntegrationSystem"));
        assertEquals(List.of("Data-Category CRMCategory"), engine.records("pr_data", "Data-Category"));
        assertEquals(List.of("Rule-Admin-System-Settings Sales!CRMBaseURL"), engine.records("pr4_rule", "Rule-Admin-System-Settings"));
        assertEquals(1, engine.records("pr_data", "Data-Admin-Security-AuthenticationProfile").size());
    }
}
