// Stand-in for the engine's name of a database table (schema.table or table).
package com.lanritec.pegarules.data.external.access;

public final class EngineDatabaseTable implements com.lanritec.pegarules.pub.database.DatabaseTable {
    private final String name;

    public EngineDatabaseTable(String aName) {
        name = aName;
    }

    public String getName() {
        return name;
    }

    /** The name without its schema. */
    @Override
    public String getTableName() {
        return name.substring(name.indexOf('.') + 1);
    }

    /** The schema of the name (public when it names none). */
    @Override
    public String getSchemaNameForTable() {
        return name.contains(".") ? name.substring(0, name.indexOf('.')) : "public";
    }

    @Override
    public String getFullyQualifiedTableName() {
        return getSchemaNameForTable() + "." + getTableName();
    }

    /** The database is the one the node connects to; the name does not tell it. */
    @Override
    public String getDBName() throws com.lanritec.pegarules.pub.database.DatabaseException {
        throw new com.lanritec.pegarules.pub.database.DatabaseException("The table name " + name + " names no database");
    }

    @Override
    public String toString() {
        return name;
    }
}
