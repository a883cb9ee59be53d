// Stand-in for the engine's exception of an index request the search server refused.
package com.lanritec.pegarules.priv.search.nextgen;

public class FTSIndexRequestFailedException extends FTSException {
    private static final long serialVersionUID = 1L;

    public FTSIndexRequestFailedException(String aMessage) {
        super(aMessage);
    }
}
