// Stand-in for the engine's unchecked cryptography failure.
package com.lanritec.pegarules.pub.context;

/**
 * Unchecked failure with a message and an optional cause.
 */
public class CryptographicException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public CryptographicException(String aMessage) {
        super(aMessage);
    }

    public CryptographicException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }
}
