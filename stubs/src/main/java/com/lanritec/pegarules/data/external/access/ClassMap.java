// Stand-in for the engine's map of classes to their tables and definitions.
package com.lanritec.pegarules.data.external.access;

import com.lanritec.pegarules.data.external.dictionary.EngineClassDefinition;

import java.util.function.Function;

public class ClassMap {
    private final Function<String, String> tableOf;

    /** @param aTableOf the table of a class; IllegalArgumentException for a class with none */
    public ClassMap(Function<String, String> aTableOf) {
        tableOf = aTableOf;
    }

    public EngineDatabaseTable getTableName(String aClassName, EngineDatabase aDatabase) {
        return new EngineDatabaseTable(tableOf.apply(aClassName));
    }

    /** The class's definition, or null when the class has no table. */
    public EngineClassDefinition.I getDefOrNull(String aClassName) {
        try {
            return EngineClassDefinition.of(aClassName, tableOf.apply(aClassName));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
