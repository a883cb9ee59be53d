// Stand-in for the engine's exception when the cluster's browser session limit is reached.
package com.lanritec.pegarules.priv.session.concurrent;

import com.lanritec.pegarules.pub.PRException;

public class MaximumSessionsReachedException extends PRException {
    public MaximumSessionsReachedException(String aMessage) {
        super(aMessage);
    }
}
