// Stand-in for the engine's description of the table a class is stored in.
package com.lanritec.pegarules.pub.database;

public interface DatabaseTable {
    /** The table's name without its schema. */
    String getTableName() throws DatabaseException;

    /** The name of the database (Data-Admin-DB-Name) that holds the table. */
    String getDBName() throws DatabaseException;

    /** The schema of the table. */
    String getSchemaNameForTable() throws DatabaseException;

    /** The table's name with its schema (schema.table). */
    default String getFullyQualifiedTableName() throws DatabaseException {
        return getSchemaNameForTable() + "." + getTableName();
    }
}
