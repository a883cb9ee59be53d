// Stand-in for the engine's exception of a class whose table does not exist in the database.
package com.lanritec.pegarules.pub.database;

public class NonexistentTableException extends DatabaseException {
    private static final long serialVersionUID = 1L;

    public NonexistentTableException(String aMessage) {
        super(aMessage);
    }
}
