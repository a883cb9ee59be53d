// Stand-in for the engine's database failure.
package com.lanritec.pegarules.pub.database;

public class DatabaseException extends Exception {
    private static final long serialVersionUID = 1L;

    public DatabaseException(String aMessage) {
        super(aMessage);
    }

    public DatabaseException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }

    public DatabaseException(Throwable aCause, String aMessage) {
        super(aMessage, aCause);
    }
}
