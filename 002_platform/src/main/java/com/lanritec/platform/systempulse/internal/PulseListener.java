package com.lanritec.platform.systempulse.internal;

import com.lanritec.pegarules.pub.context.PRPulse;
import com.lanritec.platform.messaging.messagebus.MessageHandler;
import com.lanritec.platform.messaging.util.LocalUUID;

import javax.inject.Inject;

/**
 * Receives the pulses of the cluster and hands those this node performs to the consumer: every pulse
 * from another node, and this node's own when it asked for that.
 */
public class PulseListener implements MessageHandler<PRPulse> {
    private final PulseConsumerController consumer;
    private volatile LocalUUID localNodeID;

    @Inject
    public PulseListener(PulseConsumerController aConsumer) {
        consumer = aConsumer;
    }

    public void setLocalNodeID(LocalUUID aLocalNodeID) {
        localNodeID = aLocalNodeID;
    }

    @Override
    public void onMessage(PRPulse aPulse) {
        boolean fromHere = localNodeID != null && localNodeID.getUUID().toString().equals(aPulse.getOriginatingNode());
        if (!fromHere || aPulse.isPerformOnOriginNode()) {
            consumer.consume(aPulse);
        }
    }
}
