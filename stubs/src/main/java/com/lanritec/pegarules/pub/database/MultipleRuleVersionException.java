// Stand-in for the engine's failure when one rule key has several versions that could apply.
package com.lanritec.pegarules.pub.database;

public class MultipleRuleVersionException extends DatabaseException {
    private static final long serialVersionUID = 1L;

    public MultipleRuleVersionException(String aMessage) {
        super(aMessage);
    }
}
