// Stand-in for the engine's UnsupportedFeatureException.
package com.lanritec.platform.clipboard.feature;

public class UnsupportedFeatureException extends UnsupportedClipboardOperationException {
    private static final long serialVersionUID = 1L;

    public UnsupportedFeatureException(String aMessage) {
        super(aMessage);
    }
}
