package com.lanritec.platform.message;

import com.lanritec.platform.messaging.messagebus.MessageHandler;

/**
 * What a topic is made from: its name and the callback its messages go to.
 */
public interface PRTopicConfig {
    String getTopicName();

    void setTopicName(String aTopicName);

    MessageHandler<?> getCallback();

    void setCallback(MessageHandler<?> aCallback);
}
