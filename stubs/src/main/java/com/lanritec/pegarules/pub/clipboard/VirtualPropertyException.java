// Stand-in for the engine's VirtualPropertyException.
package com.lanritec.pegarules.pub.clipboard;

import com.lanritec.pegarules.pub.PRRuntimeException;

/**
 * Unchecked failure with a message only.
 */
public class VirtualPropertyException extends PRRuntimeException {
    private static final long serialVersionUID = 1L;

    public VirtualPropertyException(String aMessage) {
        super(aMessage);
    }
}
