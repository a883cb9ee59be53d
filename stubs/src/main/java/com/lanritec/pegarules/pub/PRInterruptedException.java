// Stand-in for the engine's exception of an interrupted (stopped) requestor run.
package com.lanritec.pegarules.pub;

public class PRInterruptedException extends PRRuntimeException {
    private static final long serialVersionUID = 1L;

    public PRInterruptedException(String aMessage) {
        super(aMessage);
    }

    public PRInterruptedException(Throwable aCause) {
        super(aCause);
    }
}
