// Stand-in for the engine's exception on a class that is not defined.
package com.lanritec.pegarules.pub.database;

public class BadClassDefinitionException extends RuntimeException {
    public BadClassDefinitionException(String aMessage) {
        super(aMessage);
    }
}
