/*
 * Wraps a batch of state changes so that subscribers receive them in one event; the list is kept
 * as given, not copied.
 */
package com.lanritec.platform.presence.daemon;

import com.lanritec.platform.presence.IPresenceSessionStateChange;

import java.util.List;

/**
 * Sessions that changed state, published on the EventBus.
 */
public class PresenceSessionStateChangeEvent {
    private final List<IPresenceSessionStateChange> mStateChanges;

    public PresenceSessionStateChangeEvent(List<IPresenceSessionStateChange> aStateChanges) {
        mStateChanges = aStateChanges;
    }

    public List<IPresenceSessionStateChange> getStateChanges() {
        return mStateChanges;
    }
}
