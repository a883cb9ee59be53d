// Stand-in for the engine's key of a table in its table map.
package com.lanritec.pegarules.data.external.access;

public final class DatabaseTableKey {
    private final EngineDatabaseTable table;

    public DatabaseTableKey(EngineDatabaseTable aTable) {
        table = aTable;
    }

    public EngineDatabaseTable getTable() {
        return table;
    }
}
