// Stand-in for the engine's lock configuration of a queued item: which lock its processing takes.
package com.lanritec.pegarules.pub.context;

import java.io.Serializable;

public class QueueProcessorLockConfiguration implements Serializable {
    public enum LOCK_TYPE {
        NONE, DEFAULT
    }

    private final LOCK_TYPE lockType;

    public QueueProcessorLockConfiguration(LOCK_TYPE aLockType) {
        lockType = aLockType;
    }

    public LOCK_TYPE getLockType() {
        return lockType;
    }

    /** The configuration of an item whose processing takes no lock. */
    public static QueueProcessorLockConfiguration getConfigForNoLock() {
        return new QueueProcessorLockConfiguration(LOCK_TYPE.NONE);
    }
}
