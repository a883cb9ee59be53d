// Stand-in for the engine's kinds of SQL join.
package com.lanritec.pegarules.priv.database.sqlgen.constants;

public enum JoinType {
    INNER("INNER JOIN"), LEFT("LEFT JOIN");

    private final String sql;

    JoinType(String aSql) {
        sql = aSql;
    }

    public String toSql() {
        return sql;
    }
}
