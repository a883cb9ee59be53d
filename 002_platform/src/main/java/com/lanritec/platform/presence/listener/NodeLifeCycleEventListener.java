/*
 * Receives node life-cycle events from the event bus. For node cleanup events, it asks the
 * injected PresenceLifeCycleEventManager to clear the presence sessions recorded for the node
 * named in the event. The manager is supplied once through the Guice-injected constructor and is
 * the only state used when events arrive.
 */
package com.lanritec.platform.presence.listener;

import com.google.inject.Inject;
import com.lanritec.bushe.event.EventSubscriber;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.presence.NodeLifeCycleEvent;
import com.lanritec.platform.presence.PresenceLifeCycleEventManager;

/**
 * 
 * NodeLifeCycleEvent consumer class to invoke PresenceLifeCycleEventManager methods.
 * 
 */
public class NodeLifeCycleEventListener implements EventSubscriber
{
    private static final String VERSION = ModuleVersion.register("$Id: $");

    private static final LogHelper oLog = new LogHelper(NodeLifeCycleEventListener.class);

    private String LOCK_PREFIX = "CounterForLock-";

    private PresenceLifeCycleEventManager mPresenceLifeCycleEventManager;

    @Inject
    public NodeLifeCycleEventListener(PresenceLifeCycleEventManager aPresenceLifeCycleEventManager)
    {
        mPresenceLifeCycleEventManager = aPresenceLifeCycleEventManager;
    }

    /**
	 * 
	 * This is a consumer for all the Node LifeCycle events
	 */
    @Override
    public void onEvent(Object event)
    {
        // The cast throws ClassCastException for any event that is not a NodeLifeCycleEvent.
        final NodeLifeCycleEvent lifeCycleEvent = (NodeLifeCycleEvent) event;
        // The constant is on the left, so a null event type is ignored instead of throwing. Every
        // type other than NODES_CLEANUP is ignored.
        if (NodeLifeCycleEvent.EventType.NODES_CLEANUP.equals(lifeCycleEvent.getEventType()))
        {
            //clear the presence sessions of this particular node
            mPresenceLifeCycleEventManager.clearPresenceSessionsFromNode(lifeCycleEvent.getNodeId()); // NOPMD
        }
    }
}
