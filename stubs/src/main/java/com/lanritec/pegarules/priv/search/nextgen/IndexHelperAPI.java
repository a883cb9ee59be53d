// Stand-in for the engine's API that tells which full-text index a class belongs to.
package com.lanritec.pegarules.priv.search.nextgen;

public interface IndexHelperAPI {
    /** The kind of index of the class (by its Rule-, Work- or Data- ancestry), or null. */
    IndexType getIndexType(String aInstanceClass);

    /** The index of the class, or null when it has no kind of index. */
    IndexDetails getIndexDetails(String aInstanceClass);
}
