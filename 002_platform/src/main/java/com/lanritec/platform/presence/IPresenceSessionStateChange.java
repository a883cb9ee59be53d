package com.lanritec.platform.presence;

/**
 * A session's move from one presence state to another.
 */
public interface IPresenceSessionStateChange {
    /** +1 when the session became active, -1 when it stopped being active, else 0. */
    int getStateChange();
}
