/*
 * Connects a messaging-manager topic to the callback processor. The constructor registers one
 * handler that forwards each arriving message, tagged with the topic name, to
 * CallbackProcessor.process, which finds the callback for that name. close undoes both sides.
 */
package com.lanritec.platform.message.internal.broadcast;

import com.lanritec.platform.message.PRTopic;
import com.lanritec.platform.message.PRTopicConfig;
import com.lanritec.platform.message.internal.CallbackProcessor;
import com.lanritec.platform.messaging.IMessagingManager;
import com.lanritec.platform.messaging.messagebus.IMessenger;
import com.lanritec.platform.messaging.messagebus.MessageHandler;

import java.io.Serializable;

/**
 * A topic of the messaging manager that this node listens on: what arrives goes to the callback
 * processor, which hands it to the topic's callback.
 */
public class BroadcastTopic<E extends Serializable> implements PRTopic<E> {
    private final String topicName;
    private final IMessenger<E> messenger;
    private final CallbackProcessor callbackProcessor;
    private final MessageHandler<E> handler;

    public BroadcastTopic(IMessagingManager aMessageManager, PRTopicConfig aConfig, CallbackProcessor aCallbackProcessor) {
        topicName = aConfig.getTopicName();
        callbackProcessor = aCallbackProcessor;
        messenger = aMessageManager.getTopic(topicName, Serializable.class);
        // The handler is stored in a field so that close can pass the same instance to
        // unregisterHandler; a newly built lambda would not match the registration.
        handler = message -> callbackProcessor.process(topicName, message);
        messenger.registerHandler(handler);
    }

    @Override
    public void close() {
        // The handler is removed first so no new message reaches the processor. Removing the
        // callback afterwards makes messages already queued under this name be dropped by process.
        messenger.unregisterHandler(handler);
        callbackProcessor.removeCallback(topicName);
    }
}
