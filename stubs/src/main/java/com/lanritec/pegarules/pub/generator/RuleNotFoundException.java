// Stand-in for the engine's error of a rule (activity) that cannot be found.
package com.lanritec.pegarules.pub.generator;

import com.lanritec.pegarules.pub.PRRuntimeError;

public class RuleNotFoundException extends PRRuntimeError {
    private static final long serialVersionUID = 1L;

    public RuleNotFoundException(String aMessage) {
        super(aMessage);
    }
}
