// Stand-in for the engine's failure to assemble a rule on first use.
package com.lanritec.pegarules.pub.generator;

public class FirstUseAssemblerException extends Exception {
    private static final long serialVersionUID = 1L;

    public FirstUseAssemblerException(String aMessage) {
        super(aMessage);
    }
}
