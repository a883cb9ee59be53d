// Stand-in for the engine's failure of a queue processor's management operation (lag, clearing).
package com.lanritec.pegarules.pub.context;

public class QueueProcessorManagementOperationsException extends Exception {
    private static final long serialVersionUID = 1L;

    public QueueProcessorManagementOperationsException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }
}
