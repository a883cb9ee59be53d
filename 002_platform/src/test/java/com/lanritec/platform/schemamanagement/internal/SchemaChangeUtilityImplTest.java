/*
 * Runs SchemaChangeUtility against a live database, reached through the DBInfo that the
 * PlatformModule injector returns. Before each test, the setup drops and recreates three fixture
 * tables and deletes any table-mapping row for Data-Customer-Archive, so every test starts from
 * the same schema. After each test, the auto-DDL system property that the clone test sets is
 * cleared. The tests read table metadata, export it as XML, generate and apply import DDL, check
 * the cases where applying is refused, and clone a class's table under a setting and a privilege
 * check.
 */
package com.lanritec.platform.schemamanagement.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.priv.rulemgmt.schema.DDLWrapper;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.platform.PlatformModule;
import com.lanritec.platform.schemageneration.dbinfo.DBInfo;
import com.lanritec.platform.schemageneration.dbinfo.DBPlatform;
import com.lanritec.platform.schemageneration.ddl.ChangeLogConstants;
import com.lanritec.platform.schemageneration.ddl.DDLExecutionWrapper;
import com.lanritec.platform.schemageneration.table.Table;
import com.lanritec.platform.schemamanagement.SchemaChangeUtility;
import com.lanritec.platform.schemamanagement.SchemaManagementException;
import com.lanritec.platform.schemamanagement.dbinfo.DBInfoFactory;
import com.lanritec.stubs.engine.EngineThread;
import com.lanritec.stubs.engine.JdbcDataProvider;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** SCH-2: schema changes on PostgreSQL through the schema change utility as the node binds it. */
class SchemaChangeUtilityImplTest {
    /**
     * Name of the system property that the clone test sets to "true". clearSetting removes it
     * after every test so it cannot carry into the next one.
     */
    private static final String AUTO_DDL = "Pega-RULES/database/AutoDBSchemaChanges";
    private Injector injector;
    private EngineThread thread;
    private SchemaChangeUtility utility;
    private DBInfo db;

    @BeforeEach
    void makeTables() throws Exception {
        injector = Guice.createInjector(new PlatformModule());
        // The thread is registered in ThreadContainer so that code looking up the current thread
        // finds this one. The clone test changes this thread's privileges.
        thread = (EngineThread) injector.getInstance(PRThread.class);
        ThreadContainer.set(thread);
        utility = injector.getInstance(SchemaChangeUtility.class);
        // The DBInfo returned for a null name serves two purposes: its connection is used for the
        // direct SQL in sql(), and its name is passed to every utility call.
        db = injector.getInstance(DBInfoFactory.class).getDBInfoMap().getInfoForDB(null);
        // The drop comes first so setup can be repeated even after a failed run. sch_orders_new
        // and sch_clone are created by tests, so they are dropped here as well. Compared with
        // sch_orders, sch_orders_model adds a status column. sch_orders_wide also adds status and
        // widens note from 40 to 80.
        sql("DROP TABLE IF EXISTS sch_orders, sch_orders_model, sch_orders_wide, sch_orders_new, sch_clone",
                "CREATE TABLE sch_orders (id text PRIMARY KEY, amount numeric(10,2), note varchar(40))",
                "CREATE TABLE sch_orders_model (id text PRIMARY KEY, amount numeric(10,2), note varchar(40), status varchar(20))",
                "CREATE TABLE sch_orders_wide (id text PRIMARY KEY, amount numeric(10,2), note varchar(80), status varchar(20))",
                "DELETE FROM pr_data_admin_db_table WHERE pyclassname = 'Data-Customer-Archive'");
    }

    @AfterEach
    void clearSetting() {
        System.clearProperty(AUTO_DDL);
    }

    /**
     * Runs the statements in order on one connection and one statement, both closed by
     * try-with-resources. The first statement that fails throws, and the remaining ones are
     * skipped.
     */
    private void sql(String... aStatements) throws Exception {
        try (Connection connection = db.getConnection(); Statement statement = connection.createStatement()) {
            for (String sql : aStatements) {
                statement.execute(sql);
            }
        }
    }

    /**
     * Column names in the order the table reports them, so comparisons also check column order.
     */
    private static List<String> names(Table aTable) {
        return aTable.getColumns().stream().map(Table.Column::getName).collect(Collectors.toList());
    }

    @Test
    void readsARealTableAndExportsItAsXml() throws Exception {
        // Types come back as declared, including numeric precision and varchar length.
        Table table = utility.readTable(db.getName(), "public", "sch_orders", null, false, false);
        assertEquals(List.of("id", "amount", "note"), names(table));
        assertEquals(List.of("text", "numeric(10,2)", "varchar(40)"), table.getColumns().stream().map(Table.Column::getType).collect(Collectors.toList()));
        assertEquals(List.of("id"), table.getPrimaryKey());
        // With a null schema the table is still found. Passing "Orders" as the fourth argument
        // with the last flag true makes getName return "Orders" instead of the table name.
        assertEquals("Orders", utility.readTable(db.getName(), null, "sch_orders", "Orders", false, true).getName());
        // With the fifth argument true, the lowercase column pyclassname is reported as
        // "pyClassName", yet getColumn still finds it by its lowercase name.
        assertEquals("pyClassName", utility.readTable(db.getName(), null, "pr4_rule", null, true, false).getColumn("pyclassname").getName());

        String xml = utility.exportTableToXML(db.getName(), "public", "sch_orders", null, false);
        // The XML is passed as the assertion message, so a failure prints the whole exported
        // document.
        assertTrue(xml.contains("<column name=\"note\" type=\"varchar(40)\" nullable=\"true\"/>"), xml);
        // A table that does not exist throws SchemaManagementException rather than returning null.
        assertThrows(SchemaManagementException.class, () -> utility.readTable(db.getName(), null, "sch_missing", null, false, false));
    }

    @Test
    void generateDDLAddsTheColumnATableLacksAndMakesAMissingTable() throws Exception {
        // The model is read from sch_orders_model but named "sch_orders". generateDDL therefore
        // compares it with the existing sch_orders and emits only the one missing column, with
        // schema and names quoted.
        Table model = utility.readTable(db.getName(), null, "sch_orders_model", "sch_orders", false, false);
        List<DDLWrapper> ddl = utility.generateDDL(Map.of(), Map.of(), Map.of("sch_orders", model));
        assertEquals(List.of("ALTER TABLE \"public\".\"sch_orders\" ADD COLUMN \"status\" varchar(20)"),
                ddl.stream().map(DDLWrapper::getStatement).collect(Collectors.toList()));
        assertTrue(((DDLExecutionWrapper) ddl.get(0)).isNewColumn());
        // Applying the DDL also stamps IMPORT as the wrapper's execution source, which the next
        // line reads.
        utility.applyImportDDL(ddl);
        assertEquals(ChangeLogConstants.changeSource.IMPORT.getValue(), ((DDLExecutionWrapper) ddl.get(0)).getExecutionSource());
        assertNotNull(utility.readTable(db.getName(), null, "sch_orders", null, false, false).getColumn("status"));

        // Mapping "Orders" to a table that does not exist yet makes the generated DDL create
        // sch_orders_new with the model's columns, in the model's order.
        utility.applyImportDDL(utility.generateDDL(Map.of("Orders", "sch_orders_new"), Map.of(), Map.of("Orders", model)));
        assertEquals(names(model), names(utility.readTable(db.getName(), null, "sch_orders_new", null, false, false)));
    }

    @Test
    void applyImportDDLRefusesATypeChangeAndAForeignVendorsStatement() throws Exception {
        // The wide model differs from sch_orders in two ways, note's length and the missing status
        // column, so two statements are generated. Applying the list throws. Afterwards sch_orders
        // still has no status column, so the column-add in the same list did not take effect
        // either.
        Table wide = utility.readTable(db.getName(), null, "sch_orders_wide", "sch_orders", false, false);
        List<DDLWrapper> ddl = utility.generateDDL(Map.of(), Map.of(), Map.of("sch_orders", wide));
        assertEquals(2, ddl.size());
        assertThrows(SchemaManagementException.class, () -> utility.applyImportDDL(ddl));
        assertNull(utility.readTable(db.getName(), null, "sch_orders", null, false, false).getColumn("status"));

        // A statement marked as holding non-importable objects and exported from a different
        // vendor is refused by applyImportDDL.
        DDLExecutionWrapper foreign = new DDLExecutionWrapper("CREATE TABLE sch_foreign (id text) TABLESPACE users");
        foreign.setContainsNonImportableObjects(true);
        foreign.setSourceDBType(DBPlatform.ORACLE);
        foreign.setTargetDBType(DBPlatform.POSTGRESQL);
        assertThrows(SchemaManagementException.class, () -> utility.applyImportDDL(List.of(foreign)));
    }

    @Test
    void cloneTableForClassNeedsTheSettingAndThePrivilege() throws Exception {
        // The cast reaches cloneTableForClass and dropTables, which are not called through the
        // interface here.
        SchemaChangeUtilityImpl impl = (SchemaChangeUtilityImpl) utility;
        thread.getAuthorization().setPrivileges(List.of("SchemaTableCreation"));
        // The privilege is granted, but the auto-DDL setting is not yet set, so the clone is
        // refused.
        assertThrows(PRRuntimeException.class, () -> impl.cloneTableForClass("Rule-Obj-Property", "Data-Customer-Archive", "sch_clone", false, db.getName(), true));
        System.setProperty(AUTO_DDL, "true");
        thread.getAuthorization().setPrivileges(List.of());
        // Now the setting is on but the privilege list is empty: the clone is still refused, and
        // no sch_clone table is left behind.
        assertThrows(PRRuntimeException.class, () -> impl.cloneTableForClass("Rule-Obj-Property", "Data-Customer-Archive", "sch_clone", false, db.getName(), true));
        assertThrows(SchemaManagementException.class, () -> utility.readTable(db.getName(), null, "sch_clone", null, false, false));

        thread.getAuthorization().setPrivileges(List.of("SchemaTableCreation"));
        // With both the setting and the privilege in place, the three-argument overload creates
        // the table in one statement. Its execution source compares with CLONE_TABLE.toString(),
        // while the import test above used getValue().
        List<DDLWrapper> ddl = impl.cloneTableForClass("Rule-Obj-Property", "Data-Customer-Archive", "sch_clone");
        assertEquals(1, ddl.size());
        assertEquals(ChangeLogConstants.changeSource.CLONE_TABLE.toString(), ((DDLExecutionWrapper) ddl.get(0)).getExecutionSource());
        Table clone = utility.readTable(db.getName(), null, "sch_clone", null, false, false);
        // The clone copies pr4_rule's columns in order and takes pzinskey as its primary key.
        assertEquals(names(utility.readTable(db.getName(), null, "pr4_rule", null, false, false)), names(clone));
        assertEquals(List.of("pzinskey"), clone.getPrimaryKey());
        // The class is stored in its new table from now on.
        assertEquals("public.sch_clone", ((JdbcDataProvider) injector.getInstance(PRDataProviderForModules.class)).tableOf("Data-Customer-Archive"));
        // The clone table is dropped here, and setup drops it again in case this line is never
        // reached.
        impl.dropTables(List.of("sch_clone"), db.getName());
    }
}
