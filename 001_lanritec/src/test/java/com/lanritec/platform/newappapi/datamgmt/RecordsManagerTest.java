/*
 * Tests RecordsManager.populateRecords, which takes a data class name and a JSON array and stores
 * one record per array element in the class's table. setUp builds a new Engine, then uses the
 * ClassManager to create the concrete class, its database table keyed by pyGUID and the mapping
 * from class to table, before fetching the manager. Stored rows are read back with Engine.query on
 * customerdata.acme_sales_data_customer, and each key is opened through the thread's database.
 */
package com.lanritec.platform.newappapi.datamgmt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanritec.pegarules.priv.newapplication.datamgmt.IRuleGenFactory;
import com.lanritec.pegarules.priv.newapplication.datamgmt.exception.RecordAPIException;
import com.lanritec.pegarules.priv.newapplication.datamgmt.manager.ClassManager;
import com.lanritec.pegarules.priv.newapplication.datamgmt.manager.RecordsManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** DM-5: records of a data class from a JSON array, in the class's own table. */
class RecordsManagerTest {
    private static final String CUSTOMER = Engine.DATA_CLASS + "-Customer";

    private Engine engine;
    private RecordsManager records;

    /** The class (keyed by pyGUID), its table and the table mapping, as the data object flow makes them. */
    @BeforeEach
    void setUp() throws Exception {
        engine = new Engine();
        ClassManager classes = engine.injector.getInstance(IRuleGenFactory.class).getClassManager();
        classes.createConcreteClass("Customer", "", CUSTOMER, "Data-", Engine.CONFIG);
        // The returned table name is what the next line maps to the class; pyGUID is the only key
        // column.
        String table = classes.createDataBaseTable(CUSTOMER, new String[] {"pyGUID"});
        classes.createDADT(CUSTOMER, table, Engine.CONFIG);
        records = engine.injector.getInstance(RecordsManager.class);
    }

    @Test
    void populateRecordsCreatesOneRecordPerElement() throws Exception {
        records.populateRecords(CUSTOMER, "[{\"FirstName\":\"Ada\",\"Age\":\"36\"},{\"FirstName\":\"Alan\",\"Age\":\"41\"}]");
        // Committed before the reads, because Engine.query uses its own connections.
        engine.thread.getDatabase().commit();

        assertEquals(List.of("Ada", "Alan"), names());
        // The input gives no pyGUID, yet two distinct values are stored, so each element received
        // its own key.
        assertEquals(2, engine.query("SELECT DISTINCT pyguid FROM customerdata.acme_sales_data_customer").size());
    }

    private List<String> names() throws Exception {
        List<String> names = new ArrayList<>();
        for (String handle : engine.query("SELECT pzinskey FROM customerdata.acme_sales_data_customer")) {
            // Each stored pzinskey is opened as a record handle, and FirstName is read from the
            // page.
            names.add(engine.thread.getDatabase().open(handle, false).getString("FirstName"));
        }
        // Sorted in natural order because the query has no ORDER BY; the first test therefore
        // expects [Ada, Alan].
        names.sort(null);
        return names;
    }

    @Test
    void emptyArrayCreatesNothingAndBlankInputIsRefused() throws Exception {
        records.populateRecords(CUSTOMER, "[]");
        engine.thread.getDatabase().commit();
        // An empty array stores no rows and raises no error.
        assertEquals(List.of(), engine.query("SELECT pzinskey FROM customerdata.acme_sales_data_customer"));

        // A blank class name and an empty JSON string are each refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> records.populateRecords(" ", "[]"));
        assertThrows(IllegalArgumentException.class, () -> records.populateRecords(CUSTOMER, ""));
    }

    @Test
    void recordWithTheKeyOfAStoredOneIsRefused() throws Exception {
        records.populateRecords(CUSTOMER, "[{\"pyGUID\":\"c-1\",\"FirstName\":\"Ada\"}]");
        // The second call reuses pyGUID c-1 from the first call, which was never committed, and is
        // still refused.
        RecordAPIException refused = assertThrows(RecordAPIException.class,
                () -> records.populateRecords(CUSTOMER, "[{\"pyGUID\":\"c-1\",\"FirstName\":\"Grace\"}]"));
        // Trimmed before comparing, so whitespace around the message does not matter.
        assertEquals("A record " + CUSTOMER + " c-1 already exists", refused.getMessage().trim());
    }
}
