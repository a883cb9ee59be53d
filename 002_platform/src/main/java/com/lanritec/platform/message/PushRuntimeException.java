package com.lanritec.platform.message;

/**
 * A message could not be handled for pushing.
 */
public class PushRuntimeException extends RuntimeException {
    public PushRuntimeException(Throwable aCause) {
        super(aCause);
    }
}
