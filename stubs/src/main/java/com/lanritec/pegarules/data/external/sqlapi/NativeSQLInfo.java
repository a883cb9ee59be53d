// Stand-in for the engine's prepared form of a native SQL statement: its SQL with ? markers and the
// values bound to them, in order.
package com.lanritec.pegarules.data.external.sqlapi;

import java.util.List;

public class NativeSQLInfo {
    private final String sql;
    private final List<Object> preparedValues;

    public NativeSQLInfo(String aSql, List<Object> aPreparedValues) {
        sql = aSql;
        preparedValues = aPreparedValues;
    }

    public String getSql() {
        return sql;
    }

    public List<Object> getPreparedValues() {
        return preparedValues;
    }
}
