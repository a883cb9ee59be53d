// Stand-in for the engine's failure on a class it cannot store or list (a class that is not defined).
package com.lanritec.pegarules.pub.database;

public class BadClassDefinitionException extends DatabaseException {
    private static final long serialVersionUID = 1L;

    public BadClassDefinitionException(String aClassName, String aMessage) {
        super(aMessage + " [" + aClassName + "]");
    }
}
