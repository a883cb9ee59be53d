// Stand-in for the engine's checked failure.
package com.lanritec.pegarules.pub;

/**
 * Checked exception with a message, a cause, or both.
 */
public class PRException extends Exception {
    private static final long serialVersionUID = 1L;

    public PRException(String aMessage) {
        super(aMessage);
    }

    public PRException(Throwable aCause) {
        super(aCause);
    }

    public PRException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }
}
