// Stand-in for the engine's report SQL constants: the filter operators.
package com.lanritec.pegarules.data.external.sqlgeneration;

public final class SQLConstants {
    private SQLConstants() {
    }

    public enum FILTEROPERATORS {
        EQUAL("="), NOT_EQUAL("<>"), GREATER_THAN(">"), LESS_THAN("<"), LIKE("LIKE"), IN("IN"), NOT_IN("NOT IN"), IS_NULL("IS NULL");

        private final String sql;

        FILTEROPERATORS(String aSql) {
            sql = aSql;
        }

        public String getSql() {
            return sql;
        }
    }
}
