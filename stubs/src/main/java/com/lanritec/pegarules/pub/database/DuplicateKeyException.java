// Stand-in for the engine's database failure DuplicateKeyException.
package com.lanritec.pegarules.pub.database;

public class DuplicateKeyException extends DatabaseException {
    private static final long serialVersionUID = 1L;

    public DuplicateKeyException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }
}
