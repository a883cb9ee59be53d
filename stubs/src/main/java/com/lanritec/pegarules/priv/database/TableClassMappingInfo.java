// Stand-in for the engine's mapping of a table to its classes, with the columns that the classes'
// key properties still need in it.
package com.lanritec.pegarules.priv.database;

import com.lanritec.pegarules.pub.database.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

public class TableClassMappingInfo implements DatabaseTable {
    private final String schemaName;
    private final String tableName;
    private final List<String> classNames;
    private final List<String> missingColumns;
    private String databaseName = "";

    public TableClassMappingInfo(String aSchemaName, String aTableName, List<String> aClassNames, List<String> aMissingColumns) {
        schemaName = aSchemaName;
        tableName = aTableName;
        classNames = new ArrayList<>(aClassNames);
        missingColumns = new ArrayList<>(aMissingColumns);
    }

    /** The same mapping in the database of the name (Data-Admin-DB-Name). */
    public TableClassMappingInfo inDatabase(String aDatabaseName) {
        databaseName = aDatabaseName;
        return this;
    }

    @Override
    public String getDBName() {
        return databaseName;
    }

    @Override
    public String getSchemaNameForTable() {
        return schemaName;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    public List<String> getClassNames() {
        return classNames;
    }

    public List<String> getMissingColumns() {
        return missingColumns;
    }
}
