package com.lanritec.platform.presence;

import com.lanritec.pegarules.priv.presence.PresenceRuntimeException;

/**
 * A presence query that names no valid category or that the query validator refuses.
 */
public class InvalidPresenceQueryException extends PresenceRuntimeException {
    public InvalidPresenceQueryException(String aMessage) {
        super(aMessage);
    }
}
