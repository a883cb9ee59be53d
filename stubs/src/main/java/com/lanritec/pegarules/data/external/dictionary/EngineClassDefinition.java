// Stand-in for the engine's class definitions of the dictionary: a class rule as the virtual table
// sees it.
package com.lanritec.pegarules.data.external.dictionary;

public final class EngineClassDefinition {
    private EngineClassDefinition() {
    }

    /** A defined class. */
    public interface I {
        String getName();
    }
}
