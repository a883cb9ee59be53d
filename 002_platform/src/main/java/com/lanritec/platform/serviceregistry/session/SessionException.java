package com.lanritec.platform.serviceregistry.session;

/**
 * A failure to keep a session.
 */
public class SessionException extends Exception {
    private static final long serialVersionUID = 1L;

    public SessionException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }
}
