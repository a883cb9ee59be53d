// Stand-in for the engine's description of the table a class is stored in.
package com.lanritec.pegarules.pub.database;

public interface DatabaseTable {
    /** The table's name without its schema. */
    String getTableName() throws DatabaseException;

    /** The name of the database (Data-Admin-DB-Name) that holds the table. */
    String getDBName() throws DatabaseException;

    /** The schema of the table. */
    String getSchemaNameForTable() throws DatabaseException;

    /** schema.table, or the table alone when it is in the default schema. */
    default String getFullyQualifiedTableName() throws DatabaseException {
        String schema = getSchemaNameForTable();
        return schema == null || schema.isEmpty() ? getTableName() : schema + "." + getTableName();
    }
}
