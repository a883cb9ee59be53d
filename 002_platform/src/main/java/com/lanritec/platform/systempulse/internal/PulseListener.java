package com.lanritec.platform.systempulse.internal;

import com.lanritec.pegarules.pub.context.PRPulse;
import com.lanritec.platform.messaging.messagebus.MessageHandler;
import com.lanritec.platform.messaging.util.LocalUUID;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;

/**
 * Receives the pulses of the cluster and hands those this node performs to the consumer and to the
 * added handlers: every pulse from another node, and this node's own when it asked for that.
 */
public class PulseListener implements MessageHandler<PRPulse> {
    private final PulseConsumerController consumer;
    private final List<MessageHandler<PRPulse>> handlers = new CopyOnWriteArrayList<>();
    private volatile LocalUUID localNodeID;

    @Inject
    public PulseListener(PulseConsumerController aConsumer) {
        consumer = aConsumer;
    }

    public void setLocalNodeID(LocalUUID aLocalNodeID) {
        localNodeID = aLocalNodeID;
    }

    void addHandler(MessageHandler<PRPulse> aHandler) {
        handlers.add(aHandler);
    }

    void removeHandler(MessageHandler<PRPulse> aHandler) {
        handlers.remove(aHandler);
    }

    @Override
    public void onMessage(PRPulse aPulse) {
        boolean fromHere = localNodeID != null && localNodeID.getUUID().toString().equals(aPulse.getOriginatingNode());
        if (!fromHere || aPulse.isPerformOnOriginNode()) {
            consumer.consume(aPulse);
            handlers.forEach(handler -> handler.onMessage(aPulse));
        }
    }
}
