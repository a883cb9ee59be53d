package com.lanritec.platform.diagnostic.event;

import java.time.Instant;

/**
 * A diagnostic event: its kind, its message and when it happened.
 */
public final class Event {
    private final Events type;
    private final String message;
    private final Instant time = Instant.now();

    Event(Events aType, String aMessage) {
        type = aType;
        message = aMessage;
    }

    @Override
    public String toString() {
        return time + " " + type + ": " + message;
    }
}
