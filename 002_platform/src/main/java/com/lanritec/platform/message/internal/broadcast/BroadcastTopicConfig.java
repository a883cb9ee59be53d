/*
 * A plain holder for a topic's name and callback: the caller sets both before handing it to
 * createTopic, and nothing is checked on setting.
 */
package com.lanritec.platform.message.internal.broadcast;

import com.lanritec.platform.message.PRTopicConfig;
import com.lanritec.platform.messaging.messagebus.MessageHandler;

/**
 * The configuration of a broadcast topic.
 */
public class BroadcastTopicConfig implements PRTopicConfig {
    private String topicName;
    /**
     * May stay null; CallbackProcessor.addCallback ignores a null callback.
     */
    private MessageHandler<?> callback;

    @Override
    public String getTopicName() {
        return topicName;
    }

    @Override
    public void setTopicName(String aTopicName) {
        topicName = aTopicName;
    }

    @Override
    public MessageHandler<?> getCallback() {
        return callback;
    }

    @Override
    public void setCallback(MessageHandler<?> aCallback) {
        callback = aCallback;
    }
}
