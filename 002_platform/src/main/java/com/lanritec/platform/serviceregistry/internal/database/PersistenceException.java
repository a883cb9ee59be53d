package com.lanritec.platform.serviceregistry.internal.database;

/**
 * A failure to read or write the registry's tables.
 */
public class PersistenceException extends Exception {
    private static final long serialVersionUID = 1L;

    public PersistenceException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }
}
