// Stand-in for the engine's requestor life-cycle event, published on the EventBus where the engine
// creates, activates, passivates or ends a requestor, finds a browser idle, or a blacklist changes.
package com.lanritec.pegarules.session.external.requestor;

import com.lanritec.pegarules.pub.presence.PresenceRecord;
import com.lanritec.pegarules.session.external.mgmt.IPRRequestor;

public class RequestorLifeCycleEvent {
    public enum EventType {
        ADD, ACTIVATE, UPDATE, REMOVE, DISCONNECT_IF_IDLE, CLEANUP_BLACKLIST_OPERATORS
    }

    private final EventType eventType;
    private final IPRRequestor requestor;
    private final PresenceRecord.State state;
    private final boolean passivated;

    public RequestorLifeCycleEvent(EventType aEventType) {
        this(aEventType, null, null, false);
    }

    public RequestorLifeCycleEvent(EventType aEventType, IPRRequestor aRequestor) {
        this(aEventType, aRequestor, null, false);
    }

    public RequestorLifeCycleEvent(EventType aEventType, IPRRequestor aRequestor, PresenceRecord.State aState, boolean aPassivated) {
        eventType = aEventType;
        requestor = aRequestor;
        state = aState;
        passivated = aPassivated;
    }

    public EventType getEventType() {
        return eventType;
    }

    public IPRRequestor getRequestor() {
        return requestor;
    }

    /** The state an UPDATE moves the session to. */
    public PresenceRecord.State getState() {
        return state;
    }

    public boolean isPassivated() {
        return passivated;
    }
}
