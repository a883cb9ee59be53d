package com.lanritec.platform.presence.listener;

import com.lanritec.bushe.event.EventSubscriber;
import com.lanritec.pegarules.priv.LogHelper;

/**
 * Receives the presence publish events; this node has no server-push clients, so it logs each
 * operator whose presence changed.
 */
public class PresencePublishEventListener implements EventSubscriber {
    private static final LogHelper oLog = new LogHelper(PresencePublishEventListener.class);

    public enum PublishPresenceEvent {
        PUBLISH
    }

    @Override
    public void onEvent(Object aEvent) {
        PresencePublishEvent event = (PresencePublishEvent) aEvent;
        oLog.debug("Presence of operator %s changed (category %s, standard %s, custom %s)", event.getOperatorId(), event.getCategory(),
                event.getStandardStatus(), event.getCustomStatus());
    }
}
