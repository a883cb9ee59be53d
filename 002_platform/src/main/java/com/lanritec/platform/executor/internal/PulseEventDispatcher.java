package com.lanritec.platform.executor.internal;

import com.lanritec.pegarules.pub.context.PRPulse;
import com.lanritec.pegarules.pub.context.PRPulseMessage;
import com.lanritec.platform.executor.PulseEvent;
import com.lanritec.platform.executor.PulseListener;
import com.lanritec.platform.messaging.messagebus.MessageHandler;

/**
 * Hands the pulse events of each system pulse to a pulse listener (registered with the system pulse).
 */
public class PulseEventDispatcher implements MessageHandler<PRPulse> {
    private final PulseListener listener;

    public PulseEventDispatcher(PulseListener aListener) {
        listener = aListener;
    }

    @Override
    public void onMessage(PRPulse aPulse) {
        for (PRPulseMessage message : aPulse.getMessages()) {
            if (message instanceof PulseEvent) {
                listener.processPulseEvent((PulseEvent) message);
            }
        }
    }
}
