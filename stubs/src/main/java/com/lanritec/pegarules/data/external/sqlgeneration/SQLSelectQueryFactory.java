// Stand-in for the engine's factory of report queries.
package com.lanritec.pegarules.data.external.sqlgeneration;

public class SQLSelectQueryFactory {
    public Object createSQLSelectQuery() {
        return new SQLSelectQueryCreator();
    }
}
