// Stand-in for the engine's exception of an indexing run that was cancelled.
package com.lanritec.pegarules.priv.search.nextgen;

public class CancelledException extends Exception {
    private static final long serialVersionUID = 1L;
}
