// Stand-in for the engine's error on a requestor that has ended.
package com.lanritec.pegarules.pub.context;

public class StaleRequestorError extends Error {
    public StaleRequestorError(String aMessage) {
        super(aMessage);
    }
}
