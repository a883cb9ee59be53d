// Stand-in for the engine's failure to read an instance's stored data (its stream).
package com.lanritec.pegarules.pub.database;

public class BadInstanceDataException extends DatabaseException {
    private static final long serialVersionUID = 1L;

    public BadInstanceDataException(String aMessage) {
        super(aMessage);
    }
}
