package com.lanritec.platform.messaging.messagebus;

/**
 * Receives the messages of a topic.
 */
public interface MessageHandler<E> {
    void onMessage(E aMessage);
}
