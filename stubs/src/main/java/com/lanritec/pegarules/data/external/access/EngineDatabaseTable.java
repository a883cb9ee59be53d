// Stand-in for the engine's name of a database table (schema.table or table).
package com.lanritec.pegarules.data.external.access;

public final class EngineDatabaseTable {
    private final String name;

    public EngineDatabaseTable(String aName) {
        name = aName;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
