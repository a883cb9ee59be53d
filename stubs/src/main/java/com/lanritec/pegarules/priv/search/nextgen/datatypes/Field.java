// Stand-in for the engine's search field and the types the search server maps fields to.
package com.lanritec.pegarules.priv.search.nextgen.datatypes;

public final class Field {
    private Field() {
    }

    public enum Type {
        STRING, LONG, DOUBLE, DATE, BOOLEAN
    }
}
