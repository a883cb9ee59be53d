// Stand-in for the engine's unchecked error of a rule run.
package com.lanritec.pegarules.pub;

public class PRRuntimeError extends Error {
    private static final long serialVersionUID = 1L;

    public PRRuntimeError(String aMessage) {
        super(aMessage);
    }
}
