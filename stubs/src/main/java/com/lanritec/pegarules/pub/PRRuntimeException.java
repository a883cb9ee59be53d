// Stand-in for the engine's unchecked failure.
package com.lanritec.pegarules.pub;

public class PRRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public PRRuntimeException(String aMessage) {
        super(aMessage);
    }

    public PRRuntimeException(Throwable aCause) {
        super(aCause);
    }

    public PRRuntimeException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }

    /** A failure with its details (such as the messages of a page). */
    public PRRuntimeException(String aMessage, String aDetails) {
        super(aMessage + ": " + aDetails);
    }
}
