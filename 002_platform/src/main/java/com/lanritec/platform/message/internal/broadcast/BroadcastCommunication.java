package com.lanritec.platform.message.internal.broadcast;

import com.lanritec.platform.message.MessageAPI;
import com.lanritec.platform.message.PRTopic;
import com.lanritec.platform.message.PRTopicConfig;

/**
 * A channel on a broadcast topic: the messages published on it reach the notification listener.
 */
class BroadcastCommunication implements DistributedCommunication {
    private final PRTopic<java.io.Serializable> topic;

    BroadcastCommunication(MessageAPI aCoreMessage, String aTopicKey, NotificationListener aListener) {
        PRTopicConfig config = aCoreMessage.getNewBroadcastTopicConfig();
        config.setTopicName(aTopicKey);
        config.setCallback(aListener);
        topic = aCoreMessage.createTopic(config);
    }

    @Override
    public void close() {
        topic.close();
    }
}
