package com.lanritec.platform.executor.internal.config;

/**
 * An async processor's (job scheduler's, queue processor's) configuration cannot be read.
 */
public class AsyncProcessorConfigException extends Exception {
    private static final long serialVersionUID = 1L;

    public AsyncProcessorConfigException(String aMessage) {
        super(aMessage);
    }
}
