package com.lanritec.platform.diagnostic.event;

/**
 * The kinds of diagnostic event.
 */
public enum Events {
    JOIN, LEFT, SHUTDOWN;

    public Event getEvent(String aMessage) {
        return new Event(this, aMessage);
    }
}
