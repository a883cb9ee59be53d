package com.lanritec.platform.executor;

import com.lanritec.pegarules.pub.context.PRPulseMessage;

/**
 * An async executor event that the system pulse carries to every node: its type and the purpose
 * (the job) it is about. The pulse's executor listeners handle it; performing it does nothing more.
 */
public class PulseEvent implements PRPulseMessage {
    private static final long serialVersionUID = 1L;
    private final String eventType;
    private final String purpose;

    public PulseEvent(String aEventType, String aPurpose) {
        eventType = aEventType;
        purpose = aPurpose;
    }

    public String getEventType() {
        return eventType;
    }

    public String getPurpose() {
        return purpose;
    }

    @Override
    public void perform() {
        // handled by the PulseListeners the system pulse hands it to
    }

    @Override
    public String toString() {
        return "PulseEvent[" + eventType + ", " + purpose + "]";
    }
}
