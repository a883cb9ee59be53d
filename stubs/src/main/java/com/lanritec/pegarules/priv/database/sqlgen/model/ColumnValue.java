// Stand-in helper of the native SQL builder: a column with a bound value or a function.
package com.lanritec.pegarules.priv.database.sqlgen.model;

import java.util.List;

public class ColumnValue {
    private final String column;
    private final String value;
    private final Function function;

    protected ColumnValue(String aColumn, String aValue, Function aFunction) {
        column = aColumn;
        value = aValue;
        function = aFunction;
    }

    public String getColumn() {
        return column;
    }

    public boolean hasFunction() {
        return function != null;
    }

    /** The value's SQL: the function, or a bound value. */
    public String valueSql(List<Object> aBindings) {
        if (function != null) {
            return function.toSql(aBindings);
        }
        aBindings.add(value);
        return "?";
    }
}
