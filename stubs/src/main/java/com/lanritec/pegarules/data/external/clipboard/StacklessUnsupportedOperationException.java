// Stand-in for the engine's unsupported operation on a named property, raised without a stack trace.
package com.lanritec.pegarules.data.external.clipboard;

public class StacklessUnsupportedOperationException extends UnsupportedOperationException {
    private static final long serialVersionUID = 1L;

    private final String propertyName;

    public StacklessUnsupportedOperationException(String aMessage, String aPropertyName) {
        super(aMessage);
        propertyName = aPropertyName;
    }

    public String getPropertyName() {
        return propertyName;
    }

    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }
}
