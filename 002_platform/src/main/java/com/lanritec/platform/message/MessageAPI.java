package com.lanritec.platform.message;

import java.io.Serializable;

/**
 * The core messaging engine as the platform uses it: topics, publishing and the message-size check.
 */
public interface MessageAPI {
    PRTopicConfig getNewBroadcastTopicConfig();

    <E extends Serializable> PRTopic<E> createTopic(PRTopicConfig aConfig);

    <E extends Serializable> void publish(String aTopicName, E aMessage);

    <E extends Serializable> int validateAndGetMessageSize(String aTopicName, E aMessage, String aTenantId);

    int getMaximumMessageSize();

    int getMessageQueueSize();
}
