// Stand-in for the engine's database failure IntegrityConstraintViolationException.
package com.lanritec.pegarules.pub.database;

public class IntegrityConstraintViolationException extends DatabaseException {
    private static final long serialVersionUID = 1L;

    public IntegrityConstraintViolationException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }
}
