// Stand-in for the engine's UnsupportedClipboardOperationException.
package com.lanritec.platform.clipboard.feature;

public class UnsupportedClipboardOperationException extends UnsupportedOperationException {
    private static final long serialVersionUID = 1L;

    public UnsupportedClipboardOperationException(String aMessage) {
        super(aMessage);
    }
}
