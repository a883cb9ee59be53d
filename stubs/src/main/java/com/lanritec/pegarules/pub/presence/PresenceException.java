// Stand-in for the engine's checked presence exception.
package com.lanritec.pegarules.pub.presence;

import com.lanritec.pegarules.pub.PRException;

public class PresenceException extends PRException {
    public PresenceException(String aMessage) {
        super(aMessage);
    }

    public PresenceException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }
}
