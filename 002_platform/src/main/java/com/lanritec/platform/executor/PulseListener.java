package com.lanritec.platform.executor;

/**
 * Receives the async executor's pulse events.
 */
public interface PulseListener {
    void processPulseEvent(PulseEvent event);
}
