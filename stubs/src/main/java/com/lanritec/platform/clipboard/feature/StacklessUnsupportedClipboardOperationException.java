// Stand-in for the page layer's unsupported operation on a named property, without a stack trace.
package com.lanritec.platform.clipboard.feature;

public class StacklessUnsupportedClipboardOperationException extends UnsupportedClipboardOperationException {
    private static final long serialVersionUID = 1L;

    private final String reference;

    public StacklessUnsupportedClipboardOperationException(String aMessage) {
        this(aMessage, null);
    }

    public StacklessUnsupportedClipboardOperationException(String aMessage, String aReference) {
        super(aReference == null ? aMessage : aMessage + ": " + aReference);
        reference = aReference;
    }

    public String getReference() {
        return reference;
    }

    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }
}
