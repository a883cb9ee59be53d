// Stand-in for the engine's cancel token: one side asks for a cancel and waits (up to a timeout)
// until the other side reports that it has finished.
package com.lanritec.pegarules.pub;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CancelToken {
    private volatile boolean cancelled;
    private final CountDownLatch finished = new CountDownLatch(1);

    /** Asks for the cancel and waits until cancelFinished is called or the timeout passes. */
    public boolean cancel(long aTimeout, TimeUnit aUnit) throws InterruptedException {
        cancelled = true;
        return finished.await(aTimeout, aUnit);
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancelFinished() {
        finished.countDown();
    }
}
