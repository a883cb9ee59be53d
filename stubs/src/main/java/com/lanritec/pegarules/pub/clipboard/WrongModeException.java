// Stand-in for the engine's failure of an operation that the property's mode does not allow.
package com.lanritec.pegarules.pub.clipboard;

import com.lanritec.pegarules.pub.PRRuntimeException;

/**
 * Unchecked failure whose message reads Class.method: ref has mode M, expected E, plus any detail.
 */
public class WrongModeException extends PRRuntimeException {
    private static final long serialVersionUID = 1L;

    public WrongModeException(String aMessage) {
        super(aMessage);
    }

    public WrongModeException(String aReference, String aMode, String aClassName, String aMethod, String aExpected) {
        this(aReference, aMode, aClassName, aMethod, aExpected, "");
    }

    public WrongModeException(String aReference, String aMode, String aClassName, String aMethod, String aExpected, String aDetail) {
        super(aClassName + "." + aMethod + ": " + aReference + " has mode " + aMode + ", expected " + aExpected
              + (aDetail.isEmpty() ? "" : " " + aDetail));
    }
}
