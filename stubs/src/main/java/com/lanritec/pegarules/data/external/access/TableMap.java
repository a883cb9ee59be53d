// Stand-in for the engine's map of tables to their facts, read from the database's catalogue.
package com.lanritec.pegarules.data.external.access;

import java.util.List;
import java.util.function.Function;

public class TableMap {
    private final Function<String, List<String>> columnsOf;

    /** @param aColumnsOf the lower-case columns of a table */
    public TableMap(Function<String, List<String>> aColumnsOf) {
        columnsOf = aColumnsOf;
    }

    public TableInformation get(DatabaseTableKey aKey, EngineDatabase aDatabase) {
        return new TableInformation(columnsOf.apply(aKey.getTable().getName()));
    }
}
