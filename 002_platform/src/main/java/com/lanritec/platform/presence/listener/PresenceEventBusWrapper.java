package com.lanritec.platform.presence.listener;

import com.lanritec.bushe.event.EventBus;

/**
 * Publishes presence events on the engine's EventBus.
 */
public class PresenceEventBusWrapper {
    public void publish(Object aEvent) {
        EventBus.publish(aEvent);
    }
}
