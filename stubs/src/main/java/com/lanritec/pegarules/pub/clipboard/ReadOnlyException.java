// Stand-in for the engine's failure to change a read-only page or property.
package com.lanritec.pegarules.pub.clipboard;

import com.lanritec.pegarules.pub.PRRuntimeException;

public class ReadOnlyException extends PRRuntimeException {
    private static final long serialVersionUID = 1L;

    public ReadOnlyException(String aMessage) {
        super(aMessage);
    }

    public ReadOnlyException(String aReference, String aClassName, String aMethod) {
        super(aClassName + "." + aMethod + ": " + aReference + " is read-only");
    }
}
