package com.lanritec.pegarules.pub.context;

/**
 * A trace request of a queue processor that cannot be served.
 */
public class QueueProcessorTraceException extends Exception {
    public QueueProcessorTraceException(String aMessage) {
        super(aMessage);
    }
}
