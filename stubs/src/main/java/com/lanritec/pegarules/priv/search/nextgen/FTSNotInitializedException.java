// Stand-in for the engine's failure of a search on a node where full-text search is not initialized.
package com.lanritec.pegarules.priv.search.nextgen;

public class FTSNotInitializedException extends FTSException {
    private static final long serialVersionUID = 1L;

    public FTSNotInitializedException(String aMessage) {
        super(aMessage);
    }
}
