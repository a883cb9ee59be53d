package com.lanritec.platform.presence;

/**
 * An event about a node's presence sessions: NODES_CLEANUP when the node has left the cluster.
 */
public class NodeLifeCycleEvent {
    public enum EventType {
        NODES_CLEANUP
    }

    private final EventType mEventType;
    private final String mNodeId;

    public NodeLifeCycleEvent(EventType aEventType, String aNodeId) {
        mEventType = aEventType;
        mNodeId = aNodeId;
    }

    public EventType getEventType() {
        return mEventType;
    }

    public String getNodeId() {
        return mNodeId;
    }
}
