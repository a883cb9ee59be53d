package com.lanritec.platform.serviceregistry;

/**
 * A failure of the service registry.
 */
public class RegistryException extends Exception {
    private static final long serialVersionUID = 1L;

    public RegistryException(String aMessage) {
        super(aMessage);
    }

    public RegistryException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }

    /** A service of that name is already registered through this registry. */
    public static class ServiceAlreadyExistsException extends RegistryException {
        private static final long serialVersionUID = 1L;

        public ServiceAlreadyExistsException(String aMessage) {
            super(aMessage);
        }
    }
}
