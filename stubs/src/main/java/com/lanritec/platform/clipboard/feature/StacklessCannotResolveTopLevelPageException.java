// Stand-in for the page layer's signal that a reference starts with another top-level page's name.
package com.lanritec.platform.clipboard.feature;

public class StacklessCannotResolveTopLevelPageException extends UnsupportedClipboardOperationException {
    private static final long serialVersionUID = 1L;

    public StacklessCannotResolveTopLevelPageException(String aReference) {
        super(aReference);
    }

    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }
}
