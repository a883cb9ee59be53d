// Stand-in for the engine's error when a rule cannot be assembled.
package com.lanritec.pegarules.pub.generator;

public class UnresolvedAssemblyError extends Error {
    private static final long serialVersionUID = 1L;

    public UnresolvedAssemblyError(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }
}
