// Stand-in for the engine's facts of a table: its columns, and whether it is external (a table that
// does not hold the instances' streams, pzpvstream).
package com.lanritec.pegarules.data.external.access;

import java.util.List;
import java.util.Locale;

public final class TableInformation {
    private final List<String> columns;

    public TableInformation(List<String> aColumns) {
        columns = aColumns;
    }

    /** The column of the property's name, or null when the table has none. */
    public String getColumn(String aPropertyName) {
        String column = aPropertyName.toLowerCase(Locale.ROOT);
        return columns.contains(column) ? column : null;
    }

    public boolean isExternal() {
        return !columns.contains("pzpvstream");
    }

    /** The table's columns. */
    public java.util.Collection<com.lanritec.pegarules.pub.database.Column> getColumnList() {
        List<com.lanritec.pegarules.pub.database.Column> list = new java.util.ArrayList<>();
        columns.forEach(column -> list.add(new com.lanritec.pegarules.pub.database.Column(column)));
        return list;
    }

    /** Whether the table holds the instances' streams (pzpvstream). */
    public boolean hasStream() {
        return !isExternal();
    }
}
