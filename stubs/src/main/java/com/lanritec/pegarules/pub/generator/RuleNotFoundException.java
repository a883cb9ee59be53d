// Stand-in for the engine's failure to find a rule that applies.
package com.lanritec.pegarules.pub.generator;

public class RuleNotFoundException extends FirstUseAssemblerException {
    private static final long serialVersionUID = 1L;

    public RuleNotFoundException(String aMessage) {
        super(aMessage);
    }
}
