// Stand-in for the engine's database failure, one of the engine's checked failures.
package com.lanritec.pegarules.pub.database;

import com.lanritec.pegarules.pub.PRException;

public class DatabaseException extends PRException {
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
