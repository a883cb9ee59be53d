/*
 * Turns cluster membership changes into presence cleanup. When a member disconnects, its NAME
 * attribute is used as the node id, and a NODES_CLEANUP NodeLifeCycleEvent for that node is
 * published through the wrapped presence event bus. A subscriber such as
 * NodeLifeCycleEventListener handles that event. Joins are ignored. The bus wrapper, set in the
 * constructor, is the only state.
 */
package com.lanritec.platform.presence.listener;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.ClusterMembershipListener;
import com.lanritec.platform.presence.NodeLifeCycleEvent;

/**
 * Implementation of {@link ClusterMembershipListener} that gets node status information.
 * 
 * 
 */
public class PresenceClusterMembershipListener implements ClusterMembershipListener
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final LogHelper oLog = new LogHelper(getClass());

    private final PresenceEventBusWrapper eventBus;

    public PresenceClusterMembershipListener(PresenceEventBusWrapper eventBus) {
        this.eventBus = eventBus;
    }
   

    @Override
    public void onMemberDisconnect(ClusterMember aClusterMember)
    {
        notifyPresenceForNodeRemoval(aClusterMember.getAttribute(ClusterMember.Attribute.NAME));
    }

    @Override
    public void onMemberJoin(ClusterMember aClusterMember)
    {
        //Need not do anything in this scenario.
    }

    void notifyPresenceForNodeRemoval(String nodeId)
    {
        oLog.infoForced("Clearing presence record sessions for node: %s", nodeId);
        // The info log above runs before this check, so a blank id is still logged. A null or
        // blank id then returns without publishing anything.
        if (StringUtils.isBlank(nodeId))
        {
            oLog.debug("Got null NodeInfo, returning back!");
            return;
        }
        // Any exception from publishing is caught and logged here, so it never propagates back to
        // the membership callback that called onMemberDisconnect.
        try
        {
            //clean up is done in PresenceLifeCycleEventManager
            eventBus.publish(new NodeLifeCycleEvent(NodeLifeCycleEvent.EventType.NODES_CLEANUP, nodeId));
        }
        catch (Exception e)
        {
            oLog.error(e, "Exception occurred in consuming presence event for NODE_LEFT scenario for pega node: %s, member id: %s", nodeId, nodeId);
        }
    }
}
