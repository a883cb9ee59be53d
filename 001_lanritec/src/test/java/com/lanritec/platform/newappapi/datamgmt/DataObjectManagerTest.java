/*
 * Each test builds a Customer candidate with the fields id, name and age and runs
 * generateDataObjectsForBlueprint against the Acme CRM system described by Specs.CUSTOMERS. It
 * then checks the records left behind, class by class and table by table. The first test covers
 * the whole path: integration system, class, properties, table, report, data pages, connectors,
 * authentication and views. The others cover endpoints missing from the document, a blank ruleset,
 * and a failure that must undo everything. None expects an exception, so each outcome is read only
 * from the stored records.
 */
package com.lanritec.platform.newappapi.datamgmt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanritec.pegarules.priv.newapplication.datamgmt.IDataObjectManager;
import com.lanritec.pegarules.priv.newapplication.datamgmt.model.CandidateDataObject;
import com.lanritec.pegarules.priv.newapplication.datamgmt.model.CandidateField;
import com.lanritec.pegarules.priv.newapplication.datamgmt.model.CandidateSystemOfRecord;
import com.lanritec.pegarules.priv.newapplication.datamgmt.model.RecordAPIConfiguration;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** DM-1: the data object of a blueprint, from its candidate fields and its system's OpenAPI document. */
class DataObjectManagerTest {
    private static final String CUSTOMER = Engine.DATA_CLASS + "-Customer";
    private static final String INT_CUSTOMER = "Acme-Sales-Int-Customer";

    private Engine engine;
    private IDataObjectManager manager;

    /**
     * A new Engine per test: names lists every record of a class in a table, so assertions such as
     * List.of() depend on starting empty.
     */
    @BeforeEach
    void setUp() throws Exception {
        engine = new Engine();
        manager = engine.injector.getInstance(IDataObjectManager.class);
    }

    /**
     * Builds one candidate field; aPrimary marks the field that becomes a primary field in the
     * class metadata.
     */
    private static CandidateField field(String aLabel, String aType, boolean aPrimary) {
        CandidateField field = new CandidateField();
        field.setLabel(aLabel);
        field.setDataType(aType);
        field.setPrimary(aPrimary);
        return field;
    }

    /** Customer with the fields id (its key), name (primary) and age, over the given CRUD URLs. */
    private static CandidateDataObject customer(Map<String, String> aCrudURLs) {
        CandidateDataObject customer = new CandidateDataObject();
        customer.setLabel("Customer");
        customer.setAppliesToClass(CUSTOMER);
        customer.setCandidateFields(new ArrayList<>(List.of(field("id", "Text", false), field("name", "Text", true), field("age", "Integer", false))));
        // The key is given by field label, while the generated key name checked below is the
        // capitalised property name, Id.
        customer.setCandidateKeys(new ArrayList<>(List.of("id")));
        customer.setCrudURLs(aCrudURLs);
        return customer;
    }

    private List<String> names(String aTable, String aClassName) throws Exception {
        // Drops everything up to the first space: "Rule-Obj-Class Acme-X" becomes "Acme-X".
        return engine.records(aTable, aClassName).stream().map(key -> key.substring(key.indexOf(' ') + 1)).toList();
    }

    @Test
    void generatesTheDataObjectAndItsIntegration() throws Exception {
        // LinkedHashMap keeps LIST, LOOKUP, UPDATE in the order they are put.
        Map<String, String> urls = new LinkedHashMap<>();
        urls.put("LIST", "GET /customers");
        urls.put("LOOKUP", "GET /customers/{id}");
        urls.put("UPDATE", "PUT /customers/{id}");
        manager.generateDataObjectsForBlueprint(customer(urls), new CandidateSystemOfRecord("Acme CRM", "", Specs.CUSTOMERS, ""), Engine.CONFIG);

        // The system name "Acme CRM" is stored with the space removed.
        assertEquals(List.of("AcmeCRM"), names("pr_data", "Data-IntegrationSystem"));
        assertEquals(List.of(CUSTOMER, INT_CUSTOMER), names("pr4_rule", "Rule-Obj-Class"));
        assertEquals(List.of(CUSTOMER + "!Age", CUSTOMER + "!Id", CUSTOMER + "!Name"), names("pr4_rule", "Rule-Obj-Property"));
        assertEquals(List.of(CUSTOMER + "!Rule-Obj-Property!!Age", CUSTOMER + "!Rule-Obj-Property!!Id", CUSTOMER + "!Rule-Obj-Property!!Name"),
                names("pr_data", "Data-Tag-RelevantRecord"));
        // Only name was marked primary, so it is the single primary field.
        assertEquals("Name", engine.thread.getDatabase().open("Rule-ClassMetadata " + CUSTOMER, false).getProperty("pyPrimaryFields")
                .getPageValue(1).getString("pyPropertyName"));
        assertEquals("Id", engine.thread.getDatabase().open("Rule-Obj-Class " + CUSTOMER, false).getProperty("pyKeyDefList")
                .getPageValue(1).getString("pyKeyName"));
        // Column names starting with p are excluded, leaving exactly the three candidate fields as
        // table columns.
        assertEquals(List.of("age", "id", "name"), engine.query("SELECT column_name FROM information_schema.columns WHERE table_schema = 'customerdata'"
                + " AND table_name = 'acme_sales_data_customer' AND column_name NOT LIKE 'p%' ORDER BY 1"));
        assertEquals(List.of(CUSTOMER + "!DataTableEditorReport"), names("pr4_rule", "Rule-Obj-Report-Definition"));
        // UPDATE gets no data page of its own; it appears as a save option on the lookup page,
        // checked below.
        assertEquals(List.of("D_ListCustomer", "D_LookupCustomer"), names("pr4_rule", "Rule-Declare-Pages"));
        // The update's save option asks for the lookup's connector and transform names again: the records get unique ones.
        assertEquals(List.of(INT_CUSTOMER + "!Customer_LIST", INT_CUSTOMER + "!Customer_LOOKUP", INT_CUSTOMER + "!Customer_LOOKUP1"),
                names("pr4_rule", "Rule-Connect-REST"));
        assertEquals(List.of("CustomerAuth"), names("pr_data_admin_authprofile", "Data-Admin-Security-AuthenticationProfile"));
        // The same unique-suffix rule as for the connectors yields AuthProfile and AuthProfile1.
        assertEquals(List.of("Sales-AcmeCRM!AuthProfile", "Sales-AcmeCRM!AuthProfile1", "Sales-AcmeCRM!BaseURL"), names("pr4_rule", "Rule-Admin-System-Settings"));
        // containsAll rather than equality, so further model records may exist besides these
        // three.
        assertTrue(names("pr4_rule", "Rule-Obj-Model").containsAll(List.of("Code-Pega-List!Customer_Response_LIST", CUSTOMER + "!Customer_Response_LOOKUP",
                CUSTOMER + "!Customer_Request_LOOKUP")));
        ClipboardPage lookup = engine.thread.getDatabase().open("Rule-Declare-Pages D_LookupCustomer", false);
        assertEquals("Customer_LOOKUP1", lookup.getProperty("pyDataPageSaveOptionList").getPageValue(1).getString("pyConnectorName"));
        assertEquals(List.of(CUSTOMER + "!pyPrimaryFields", "Acme-Sales-UIPages!Customer"), names("pr4_rule", "Rule-UI-View"));
        assertEquals("D_LookupCustomer", engine.thread.getDatabase().open("Rule-ClassMetadata " + CUSTOMER, false).getString("pyLookUpDataPage"));
    }

    @Test
    void endpointsTheDocumentLacksGetSimulatedDataPages() throws Exception {
        manager.generateDataObjectsForBlueprint(customer(Map.of("LIST", "GET /accounts", "LOOKUP", "GET /accounts/{id}")),
                new CandidateSystemOfRecord("Acme CRM", "", Specs.CUSTOMERS, ""), Engine.CONFIG);

        assertEquals(List.of("D_CustomerList", "D_CustomerSavable"), names("pr4_rule", "Rule-Declare-Pages"));
        assertEquals(List.of(), names("pr4_rule", "Rule-Connect-REST"));
        ClipboardPage savable = engine.thread.getDatabase().open("Rule-Declare-Pages D_CustomerSavable", false);
        assertTrue(savable.getProperty("pyDataPageSaveOptionList").size() > 0);
    }

    @Test
    void blankRuleSetIsRefusedBeforeAnyRecord() throws Exception {
        manager.generateDataObjectsForBlueprint(customer(Map.of()), new CandidateSystemOfRecord("Acme CRM", "", Specs.CUSTOMERS, ""),
                new RecordAPIConfiguration(" ", "01-01-01", "main"));

        assertEquals(List.of(), names("pr4_rule", "Rule-Obj-Class"));
        assertEquals(List.of(), names("pr_data", "Data-IntegrationSystem"));
    }

    /** A save option's URL without a space between method and path fails after the table was made. */
    @Test
    void failureMidwayRollsBackAndDropsTheTable() throws Exception {
        manager.generateDataObjectsForBlueprint(customer(Map.of("LOOKUP", "GET /customers/{id}", "UPDATE", "PUT/customers/{id}")), new CandidateSystemOfRecord("Acme CRM", "", Specs.CUSTOMERS, ""),
                Engine.CONFIG);
        // Committing before the checks shows the rollback still holds after a commit, not just
        // inside an open transaction.
        engine.thread.getDatabase().commit();

        // The table created before the failure must be dropped again.
        assertEquals(List.of(), engine.query("SELECT table_name FROM information_schema.tables WHERE table_schema = 'customerdata'"));
        // The count comes back as a String; compareTo("0") > 0 holds for any positive count such
        // as "1" or "12".
        assertTrue(engine.query("SELECT count(*) FROM pr_sys_activity_runs WHERE pyresult LIKE 'Column %'").get(0).compareTo("0") > 0);
        assertEquals(List.of(), names("pr4_rule", "Rule-Obj-Class"));
        assertEquals(List.of(), names("pr4_rule", "Rule-Obj-Property"));
        assertEquals(List.of(), names("pr_data", "Data-IntegrationSystem"));
        assertEquals(List.of(), names("pr_data", "Data-Category"));
        assertEquals(List.of(), names("pr_data_admin_db_table", "Data-Admin-DB-Table"));
    }
}
