// Stand-in for the engine's SQL comparison operators.
package com.lanritec.pegarules.priv.database.sqlgen.constants;

public enum OperatorType {
    EQ("="),
    NEQ("<>"),
    GT(">"),
    GTE(">="),
    LT("<"),
    LTE("<="),
    LIKE("LIKE"),
    NOTLIKE("NOT LIKE"),
    IN("IN"),
    NOTIN("NOT IN"),
    ISNULL("IS NULL"),
    ISNOTNULL("IS NOT NULL");

    private final String sql;

    OperatorType(String aSql) {
        sql = aSql;
    }

    public String getSql() {
        return sql;
    }

    /** The operator of its name (EQ, NOTIN, ...) or of its SQL (=, NOT IN, ...). */
    public static OperatorType enumOf(String aName) {
        for (OperatorType type : values()) {
            if (type.name().equalsIgnoreCase(aName) || type.sql.equalsIgnoreCase(aName)) {
                return type;
            }
        }
        throw new IllegalArgumentException("No operator " + aName);
    }
}
