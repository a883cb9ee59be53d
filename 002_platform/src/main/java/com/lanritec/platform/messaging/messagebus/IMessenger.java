package com.lanritec.platform.messaging.messagebus;

/**
 * A topic: what is published on it reaches every handler registered on it, on every node.
 */
public interface IMessenger<E> {
    void publish(E aMessage);

    void registerHandler(MessageHandler<? super E> aHandler);

    void unregisterHandler(MessageHandler<? super E> aHandler);
}
