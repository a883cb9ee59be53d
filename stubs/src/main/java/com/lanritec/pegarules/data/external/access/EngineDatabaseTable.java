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

    /** The table's name without its schema. */
    @Override
    public String getTableName() {
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /** The table's schema, "" for a table in the default one. */
    public String getSchemaName() {
        return name.lastIndexOf('.') < 0 ? "" : name.substring(0, name.lastIndexOf('.'));
    }

    @Override
    public String getSchemaNameForTable() {
        return getSchemaName();
    }

    /** The stand-in's tables are all in the node's database (null: the default one). */
    @Override
    public String getDBName() {
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
