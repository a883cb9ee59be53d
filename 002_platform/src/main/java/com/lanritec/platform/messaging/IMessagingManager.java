package com.lanritec.platform.messaging;

import com.lanritec.platform.messaging.messagebus.IMessenger;

import java.io.Serializable;

/**
 * Hands out the cluster-wide topics messages are published on.
 */
public interface IMessagingManager {
    <E extends Serializable> IMessenger<E> getTopic(String aTopicName, Class<?> aMessageType);
}
