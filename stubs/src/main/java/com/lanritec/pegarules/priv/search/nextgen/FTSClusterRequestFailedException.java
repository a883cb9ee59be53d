// Stand-in for the engine's failure of a request to a node of the search cluster.
package com.lanritec.pegarules.priv.search.nextgen;

public class FTSClusterRequestFailedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FTSClusterRequestFailedException(String aMessage) {
        super(aMessage);
    }

    public FTSClusterRequestFailedException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }
}
