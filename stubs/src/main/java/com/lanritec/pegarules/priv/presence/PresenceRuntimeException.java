// Stand-in for the engine's unchecked presence exception.
package com.lanritec.pegarules.priv.presence;

import com.lanritec.pegarules.pub.PRRuntimeException;

public class PresenceRuntimeException extends PRRuntimeException {
    public PresenceRuntimeException(String aMessage) {
        super(aMessage);
    }

    public PresenceRuntimeException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }
}
