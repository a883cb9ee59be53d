// Stand-in for the engine's invalid argument failure.
package com.lanritec.pegarules.pub.clipboard;

import com.lanritec.pegarules.pub.PRRuntimeException;

/**
 * Unchecked failure whose message names the class, method, parameter and reason.
 */
public class InvalidParameterException extends PRRuntimeException {
    private static final long serialVersionUID = 1L;

    public InvalidParameterException(String aMessage) {
        super(aMessage);
    }

    public InvalidParameterException(String aParameter, String aClassName, String aMethod, String aReason) {
        super(aClassName + "." + aMethod + ": parameter " + aParameter + " " + aReason);
    }
}
