// Stand-in for the engine's SQL function call. CurrentDateTime is the database time as an engine
// timestamp (yyyyMMdd'T'HHmmss.SSS GMT); SubtractDecimal subtracts its first parameter from its
// second; Add adds them; Concatenate joins its parameters as text.
package com.lanritec.pegarules.priv.database.sqlgen.model;

import java.util.ArrayList;
import java.util.List;

public class Function implements SqlPart {
    private final String name;
    private final FunctionParameter[] parameters;

    public Function(String aName, FunctionParameter[] aParameters) {
        name = aName;
        parameters = aParameters;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toSql(List<Object> aBindings) {
        List<String> args = new ArrayList<>();
        for (FunctionParameter parameter : parameters) {
            args.add(parameter.toSql(aBindings));
        }
        switch (name) {
            case "CurrentDateTime":
                return "to_char(clock_timestamp() AT TIME ZONE 'UTC', 'YYYYMMDD\"T\"HH24MISS.MS') || ' GMT'";
            case "SubtractDecimal":
                return "(CAST(" + args.get(1) + " AS NUMERIC) - CAST(" + args.get(0) + " AS NUMERIC))";
            case "Add":
                return "(CAST(" + args.get(0) + " AS NUMERIC) + CAST(" + args.get(1) + " AS NUMERIC))";
            case "Concatenate":
                return "CONCAT(" + String.join(", ", args) + ")";
            default:
                throw new IllegalArgumentException("Unknown SQL function " + name);
        }
    }
}
