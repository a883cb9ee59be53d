// Stand-in for the engine's exception of a search cluster whose master cannot be reached.
package com.lanritec.pegarules.priv.search.nextgen;

public class FTSMasterNotAvailableException extends FTSException {
    private static final long serialVersionUID = 1L;

    public FTSMasterNotAvailableException(String aMessage) {
        super(aMessage);
    }

    public FTSMasterNotAvailableException(int aProcessingStatus, String aMessage) {
        super(aProcessingStatus, aMessage);
    }
}
