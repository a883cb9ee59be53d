// Stand-in for the engine's sort order of a list.
package com.lanritec.pegarules.data.external.access;

public final class SortOrder {
    private SortOrder() {
    }

    public enum Direction {
        ASCENDING("ASC"), DESCENDING("DESC");

        private final String sql;

        Direction(String aSql) {
            sql = aSql;
        }

        public String toSql() {
            return sql;
        }
    }
}
