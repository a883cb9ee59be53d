// Stand-in for the engine's InvalidValueException.
package com.lanritec.pegarules.pub.clipboard;

import com.lanritec.pegarules.pub.PRRuntimeException;

/**
 * Unchecked failure with a message only.
 */
public class InvalidValueException extends PRRuntimeException {
    private static final long serialVersionUID = 1L;

    public InvalidValueException(String aMessage) {
        super(aMessage);
    }
}
