/*
 * Puts the messaging manager on Hazelcast topics from the cluster provider. Each topic name gets
 * one cached messenger. The messenger remembers the listener id Hazelcast returned for each
 * handler, so unregistering a handler through a later lookup of the same name still finds its
 * listener.
 */
package com.lanritec.platform.messaging.internal;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ITopic;
import com.lanritec.platform.cluster.internal.ClusterProvider;
import com.lanritec.platform.messaging.IMessagingManager;
import com.lanritec.platform.messaging.messagebus.IMessenger;
import com.lanritec.platform.messaging.messagebus.MessageHandler;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

/**
 * Topics over Hazelcast topics of the cluster; one messenger per topic name, so a handler registered
 * through one lookup can be unregistered through another.
 */
public class HazelcastMessagingManager implements IMessagingManager {
    private final ClusterProvider provider;
    /**
     * Kept per name for the manager's lifetime; every getTopic for a name returns the same
     * messenger.
     */
    private final Map<String, HazelcastMessenger<?>> messengers = new ConcurrentHashMap<>();

    @Inject
    public HazelcastMessagingManager(ClusterProvider aProvider) {
        provider = aProvider;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E extends Serializable> IMessenger<E> getTopic(String aTopicName, Class<?> aMessageType) {
        // The first call for a name creates the messenger, and later calls for that name reuse it
        // under whatever element type they ask for. The cluster object must be a HazelcastInstance
        // or the cast fails.
        return (IMessenger<E>) messengers.computeIfAbsent(aTopicName,
                name -> new HazelcastMessenger<>(((HazelcastInstance) provider.getClusterObject()).<E>getTopic(name)));
    }

    private static final class HazelcastMessenger<E> implements IMessenger<E> {
        private final ITopic<E> topic;
        /**
         * Maps each handler to the listener id Hazelcast returned for it; keys compare by the
         * handler's equals, which for lambdas is identity.
         */
        private final Map<MessageHandler<? super E>, String> registrations = new ConcurrentHashMap<>();

        HazelcastMessenger(ITopic<E> aTopic) {
            topic = aTopic;
        }

        @Override
        public void publish(E aMessage) {
            topic.publish(aMessage);
        }

        @Override
        public void registerHandler(MessageHandler<? super E> aHandler) {
            // computeIfAbsent makes registering the same handler twice add only one Hazelcast
            // listener. The listener unwraps the Hazelcast message and passes just its payload to
            // the handler.
            registrations.computeIfAbsent(aHandler, handler -> topic.addMessageListener(message -> handler.onMessage(message.getMessageObject())));
        }

        @Override
        public void unregisterHandler(MessageHandler<? super E> aHandler) {
            // A handler never registered, or already removed, yields null and is ignored.
            String registration = registrations.remove(aHandler);
            if (registration != null) {
                topic.removeMessageListener(registration);
            }
        }
    }
}
