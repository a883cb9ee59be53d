// Stand-in for the engine's InvalidStreamError.
package com.lanritec.pegarules.pub.clipboard;

import com.lanritec.pegarules.pub.PRRuntimeException;

/**
 * Unchecked failure with a message only.
 */
public class InvalidStreamError extends PRRuntimeException {
    private static final long serialVersionUID = 1L;

    public InvalidStreamError(String aMessage) {
        super(aMessage);
    }
}
