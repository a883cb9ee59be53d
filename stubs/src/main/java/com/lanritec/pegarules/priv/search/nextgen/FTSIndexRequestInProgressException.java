// Stand-in for the engine's exception of an index request refused while another is running.
package com.lanritec.pegarules.priv.search.nextgen;

public class FTSIndexRequestInProgressException extends FTSException {
    private static final long serialVersionUID = 1L;

    public FTSIndexRequestInProgressException(String aMessage) {
        super(aMessage);
    }
}
