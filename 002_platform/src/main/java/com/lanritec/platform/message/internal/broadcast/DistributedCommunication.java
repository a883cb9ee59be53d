package com.lanritec.platform.message.internal.broadcast;

/**
 * An open channel on a topic.
 */
public interface DistributedCommunication {
    void close();
}
