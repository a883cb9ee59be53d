// Stand-in for the engine's failure of full-text search work (indexing or searching).
package com.lanritec.pegarules.priv.search.nextgen;

public class FTSException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FTSException(String aMessage) {
        super(aMessage);
    }
}
