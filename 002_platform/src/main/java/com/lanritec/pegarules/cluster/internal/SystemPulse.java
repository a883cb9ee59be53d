package com.lanritec.pegarules.cluster.internal;

import com.lanritec.pegarules.pub.context.PRPulse;
import com.lanritec.pegarules.pub.context.PRPulseMessage;
import com.lanritec.platform.messaging.messagebus.MessageHandler;
import com.lanritec.platform.messaging.util.LocalUUID;

import java.util.Collection;

/**
 * The engine's system pulse: carries pulse messages to the nodes of the cluster. It names the
 * platform's messaging types, so it stands beside them in the platform part.
 */
public interface SystemPulse {
    void initialize(LocalUUID localUUID);

    void broadcastToRemoteNodes(Collection<PRPulseMessage> pulseMessages);

    void broadcastToAllNodes(Collection<PRPulseMessage> pulseMessages);

    void addListener(MessageHandler<PRPulse> handler);

    void removeListener(MessageHandler<PRPulse> handler);

    void shutdown();
}
