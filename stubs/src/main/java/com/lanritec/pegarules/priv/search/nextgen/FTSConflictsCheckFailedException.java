// Stand-in for the engine's failure of the property conflicts check.
package com.lanritec.pegarules.priv.search.nextgen;

public class FTSConflictsCheckFailedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FTSConflictsCheckFailedException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }
}
