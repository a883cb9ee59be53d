// Stand-in for the engine's error of a requestor that may not do what it was asked.
package com.lanritec.pegarules.pub.context;

import com.lanritec.pegarules.pub.PRRuntimeError;

public class PRSecurityException extends PRRuntimeError {
    private static final long serialVersionUID = 1L;

    public PRSecurityException(String aMessage) {
        super(aMessage);
    }
}
