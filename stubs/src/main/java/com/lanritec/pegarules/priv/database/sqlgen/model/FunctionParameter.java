// Stand-in for the engine's SQL function parameter: a column expression, a bound value or a function.
package com.lanritec.pegarules.priv.database.sqlgen.model;

import java.util.List;

public class FunctionParameter implements SqlPart {
    private final String expression;
    private final boolean isValue;
    private final Function function;

    public FunctionParameter(String aExpression, boolean aIsValue, Function aFunction) {
        expression = aExpression;
        isValue = aIsValue;
        function = aFunction;
    }

    @Override
    public String toSql(List<Object> aBindings) {
        if (function != null) {
            return function.toSql(aBindings);
        }
        if (isValue) {
            aBindings.add(expression);
            // typed: PostgreSQL cannot infer the type of a bare marker in CONCAT and such
            return "CAST(? AS TEXT)";
        }
        return expression;
    }
}
