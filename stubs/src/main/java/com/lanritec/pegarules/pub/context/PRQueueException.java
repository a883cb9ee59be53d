// Stand-in for the engine's queue exception: an enqueue or repair that cannot be done.
package com.lanritec.pegarules.pub.context;

import com.lanritec.pegarules.pub.PRRuntimeException;

public class PRQueueException extends PRRuntimeException {
    public PRQueueException(String aMessage) {
        super(aMessage);
    }

    public PRQueueException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }
}
