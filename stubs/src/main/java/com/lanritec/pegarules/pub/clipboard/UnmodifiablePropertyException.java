// Stand-in for the engine's failure to change a reserved property.
package com.lanritec.pegarules.pub.clipboard;

import com.lanritec.pegarules.pub.PRRuntimeException;

public class UnmodifiablePropertyException extends PRRuntimeException {
    private static final long serialVersionUID = 1L;

    public UnmodifiablePropertyException(String aReference, String aClassName, String aMethod, String aReason) {
        super(aClassName + "." + aMethod + ": " + aReference + ": " + aReason);
    }
}
