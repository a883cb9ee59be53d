package com.lanritec.platform.presence;

/**
 * Makes the processor that applies one kind of change to a presence session.
 */
public interface RecordProcessorFactory {
    /** The kinds of change. */
    enum Type {
        AddSession, ActivateSession, UpdateSession, RemoveSession, AddAttributes
    }
}
