// Stand-in for the engine's named condition, which the builder's filter logic refers to by name.
// The value is a bound value (aIsValue), a column expression, a list of values, a function or the
// alias of a sub query.
package com.lanritec.pegarules.priv.database.sqlgen.model;

import com.lanritec.pegarules.priv.database.sqlgen.constants.OperatorType;

import java.util.List;
import java.util.function.Function;

public class Filter {
    private final String name;
    private final String column;
    private final OperatorType operator;
    private final Object value;
    private final boolean isValue;
    private final String subQueryAlias;

    public Filter(String aName, String aColumn, OperatorType aOperator, Object aValue, boolean aIsValue, String aSubQueryAlias) {
        name = aName;
        column = aColumn;
        operator = aOperator;
        value = aValue;
        isValue = aIsValue;
        subQueryAlias = aSubQueryAlias;
    }

    public String getName() {
        return name;
    }

    /** @param aSubQueries renders the sub query of an alias */
    public String toSql(List<Object> aBindings, Function<String, String> aSubQueries) {
        // ".P" is the property P of the statement's own class
        String column = this.column.startsWith(".") ? this.column.substring(1) : this.column;
        if (operator == OperatorType.ISNULL || operator == OperatorType.ISNOTNULL) {
            return column + " " + operator.getSql();
        }
        String right;
        if (subQueryAlias != null) {
            right = "(" + aSubQueries.apply(subQueryAlias) + ")";
        } else if (value instanceof String[]) {
            StringBuilder list = new StringBuilder("(");
            for (String element : (String[]) value) {
                list.append(list.length() > 1 ? ", ?" : "?");
                aBindings.add(element);
            }
            right = list.append(')').toString();
        } else if (value instanceof SqlPart) {
            right = ((SqlPart) value).toSql(aBindings);
        } else if (isValue) {
            aBindings.add(value);
            right = "?";
        } else {
            right = String.valueOf(value);
        }
        return column + " " + operator.getSql() + " " + right;
    }
}
