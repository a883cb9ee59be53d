// Stand-in for the engine's class definitions: a class's name and whether it is concrete.
package com.lanritec.pegarules.data.external.dictionary;

public final class EngineClassDefinition {
    private EngineClassDefinition() {
    }

    public interface I {
        String getName();

        boolean isConcrete();

        /** The classes below this one, each an I. */
        java.util.Iterator getDescendantIter();
    }

    /** The class hierarchy. */
    public interface Map {
        boolean isAncestorOf(String aAncestor, String aClassName);
    }
}
