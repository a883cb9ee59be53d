/*
 * Checks how DDLExecutionWrapper fills a statement's placeholders with its parameters, which
 * defaults the one-argument constructor picks, and that execution flags set through
 * IDDLExecutionWrapper read back the same. Each test builds its own wrappers, so no state passes
 * between tests.
 */
package com.lanritec.platform.schemageneration.ddl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanritec.platform.schemageneration.dbinfo.DBPlatform;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** SCH-1: a DDL statement with its parameters and execution flags. */
class DDLExecutionWrapperTest {
    @Test
    void inlinesQuotedStringsAndIntegers() {
        // The parameter list is non-empty, so usePreparedStatement is true. When filled in, "it's"
        // gets its single quote doubled to 'it''s' and 42 stays bare. The literal "?" value is
        // quoted and is not treated as a fourth placeholder. toString shows the execute-as name
        // and the raw statement, not the filled one.
        DDLExecutionWrapper wrapper = new DDLExecutionWrapper("INSERT INTO t VALUES (?, ?, ?)", DDLExecutionWrapper.EXECUTE_AS_USER,
                Arrays.asList("it's", 42, "?"));
        assertTrue(wrapper.usePreparedStatement());
        assertEquals("INSERT INTO t VALUES ('it''s', 42, '?')", wrapper.getStatementWithParameters());
        assertEquals("(EXECUTE_AS_USER, \"INSERT INTO t VALUES (?, ?, ?)\")", wrapper.toString());
    }

    @Test
    void placeholderCountMismatchOrNoInsertsKeepsTheStatement() {
        // There are two values for one placeholder, so the statement comes back unchanged rather
        // than partly filled.
        assertEquals("UPDATE t SET a = ?", new DDLExecutionWrapper("UPDATE t SET a = ?", DDLExecutionWrapper.EXECUTE_AS_USER, List.of("x", "y")).getStatementWithParameters());
        // The one-argument constructor gives no parameters, so the statement is not prepared, and
        // it runs as EXECUTE_AS_ADMIN.
        DDLExecutionWrapper plain = new DDLExecutionWrapper("DROP TABLE t");
        assertFalse(plain.usePreparedStatement());
        assertEquals(DDLExecutionWrapper.EXECUTE_AS_ADMIN, plain.getExecuteAs());
        assertEquals("DROP TABLE t", plain.getStatementWithParameters());
        // A Long parameter throws when the statement is rendered, while the Integer 42 above is
        // inlined.
        assertThrows(UnsupportedOperationException.class,
                () -> new DDLExecutionWrapper("UPDATE t SET a = ?", DDLExecutionWrapper.EXECUTE_AS_USER, List.of(1L)).getStatementWithParameters());
    }

    @Test
    void executionFlagsRoundTrip() {
        IDDLExecutionWrapper wrapper = new DDLExecutionWrapper("ALTER TABLE t ALTER COLUMN c TYPE text");
        // A fresh wrapper counts as same-vendor. After the source and target are set to different
        // platforms it no longer does. The source is given as the enum and the target as its
        // legacy int, and both setters accept these.
        assertTrue(wrapper.wasExportedFromSameDBVendor());
        wrapper.setSourceDBType(DBPlatform.ORACLE);
        wrapper.setTargetDBType(DBPlatform.POSTGRESQL.getLegacyInt());
        assertFalse(wrapper.wasExportedFromSameDBVendor());
        assertEquals(DBPlatform.ORACLE, DBPlatform.fromLegacyInt(wrapper.getSourceDBType()));
        // UNKNOWN_DB_TYPE converts back to DBPlatform.UNKNOWN.
        assertEquals(DBPlatform.UNKNOWN, DBPlatform.fromLegacyInt(DDLExecutionWrapper.UNKNOWN_DB_TYPE));
        wrapper.setTypeChange(true);
        wrapper.setExecutionSource(ChangeLogConstants.changeSource.IMPORT.getValue());
        assertTrue(wrapper.isTypeChange());
        assertEquals(ChangeLogConstants.changeSource.IMPORT.getValue(), wrapper.getExecutionSource());
        // getHotfixID is only reachable on the concrete class, and there it throws.
        assertThrows(UnsupportedOperationException.class, ((DDLExecutionWrapper) wrapper)::getHotfixID);
    }
}
