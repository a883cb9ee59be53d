// Stand-in for the engine's failure to resolve a search request (nothing to search, no such index).
package com.lanritec.pegarules.priv.search.nextgen;

public class FTSSearchRequestResolveException extends FTSException {
    private static final long serialVersionUID = 1L;

    public FTSSearchRequestResolveException(String aMessage) {
        super(aMessage);
    }
}
