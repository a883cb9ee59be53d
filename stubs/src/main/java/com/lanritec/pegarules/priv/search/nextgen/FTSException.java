// Stand-in for the engine's failure of full-text search work (indexing or searching).
package com.lanritec.pegarules.priv.search.nextgen;

public class FTSException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FTSException(String aMessage) {
        super(aMessage);
    }

    public FTSException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }

    /** The exception with the processing status (its severity) of the step that failed. */
    public FTSException(int aProcessingStatus, String aMessage) {
        super(aMessage);
        processingStatus = aProcessingStatus;
    }

    private int processingStatus;

    public int getProcessingStatus() {
        return processingStatus;
    }
}
