package com.lanritec.platform.executor.queueprocessor;

/**
 * An async processor (job scheduler, queue processor) failed to do what it was asked.
 */
public class AsyncProcessorException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AsyncProcessorException(String aMessage) {
        super(aMessage);
    }

    public AsyncProcessorException(Throwable aCause) {
        super(aCause);
    }

    public AsyncProcessorException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }
}
