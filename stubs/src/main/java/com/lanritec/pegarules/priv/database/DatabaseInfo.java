// Stand-in for the engine's facts about a database (its vendor and type code). The stand-in's databases are all
// the node's PostgreSQL database (type 5, as its class definitions give).
package com.lanritec.pegarules.priv.database;

public final class DatabaseInfo {

    private static final int POSTGRESQL_TYPE = 5;

    private static final DatabaseInfo POSTGRESQL = new DatabaseInfo();

    private DatabaseInfo() {
    }

    /** The facts of the named database. */
    public static DatabaseInfo of(String aDatabaseName) {
        return POSTGRESQL;
    }

    public boolean isOracle() {
        return false;
    }

    public boolean isMSSQL() {
        return false;
    }

    public int getDatabaseType() {
        return POSTGRESQL_TYPE;
    }
}
