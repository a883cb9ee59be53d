// Stand-in for the engine's mapping of a table to its classes, with the columns that the classes'
// key properties still need in it.
package com.lanritec.pegarules.priv.database;

import java.util.ArrayList;
import java.util.List;

public class TableClassMappingInfo {
    private final String schemaName;
    private final String tableName;
    private final List<String> classNames;
    private final List<String> missingColumns;

    public TableClassMappingInfo(String aSchemaName, String aTableName, List<String> aClassNames, List<String> aMissingColumns) {
        schemaName = aSchemaName;
        tableName = aTableName;
        classNames = new ArrayList<>(aClassNames);
        missingColumns = new ArrayList<>(aMissingColumns);
    }

    public String getSchemaNameForTable() {
        return schemaName;
    }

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
