// Stand-in for the engine's selected column: a column of an alias, a function or an aggregate,
// labelled with its name.
package com.lanritec.pegarules.priv.database.sqlgen.model;

import java.util.List;

public class ProjectionField implements SqlPart {
    private final String expression;
    private final Function function;
    private final String label;

    public ProjectionField(String aExpression, Function aFunction, String aLabel) {
        expression = aExpression;
        function = aFunction;
        label = aLabel;
    }

    /** The column or function, without its label, as ORDER BY needs it. */
    public String expression(List<Object> aBindings) {
        return function != null ? function.toSql(aBindings) : expression;
    }

    public String getLabel() {
        return label;
    }

    /** True for an aggregate (COUNT(...), MIN(...), ...). */
    public boolean isAggregate() {
        return function == null && expression.matches("^(COUNT|MIN|MAX|SUM|AVG)\\(.*");
    }

    @Override
    public String toSql(List<Object> aBindings) {
        return expression(aBindings) + (label == null ? "" : " AS \"" + label + "\"");
    }
}
