package com.lanritec.platform.pegamanagement.backgroundprocess;

/**
 * A registered service whose description cannot be read as a node (no or no valid version).
 * Unchecked: it is thrown from the mapping lambda of TierObservable.
 */
public class InvalidServiceDescriptionException extends RuntimeException {
    public InvalidServiceDescriptionException(String aMessage) {
        super(aMessage);
    }
}
