/*
 * Keeps one tenant's subscriptions by id and ties a class's topic to them. The first subscription
 * of a class opens that class's topic and removing the last one closes it, with class names
 * compared without regard to case. Subscribe and unsubscribe are synchronized so the
 * count-then-open or count-then-close step cannot interleave.
 */
package com.lanritec.platform.message.internal.broadcast.subscription;

import com.lanritec.platform.message.broadcast.MessageInbound;
import com.lanritec.platform.message.broadcast.NotificationAwareModule;
import com.lanritec.platform.message.broadcast.Subscription;
import com.lanritec.platform.message.broadcast.SubscriptionCondition;
import com.lanritec.platform.message.internal.broadcast.TopicManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * The subscriptions of one tenant. The topic of a class is open while the class has a subscription.
 */
public class DefaultSubscriptionManager implements SubscriptionManager {
    private final TopicManager topicManager;
    /**
     * Keyed by the random UUID that subscribe returns; the concurrent map lets the unsynchronized
     * readers iterate while a writer changes it.
     */
    private final Map<String, Subscription> subscriptions = new ConcurrentHashMap<>();

    public DefaultSubscriptionManager(TopicManager aTopicManager) {
        topicManager = aTopicManager;
    }

    @Override
    public synchronized String subscribe(String aClass, SubscriptionCondition aCondition, NotificationAwareModule aCallback, String aTenantId) {
        // Must be checked before the put below, since afterwards the new subscription would count
        // itself. For example, "Data-A" opens a topic, and a later "data-a" finds a match and
        // opens none.
        boolean firstOfClass = subscriptions.values().stream().noneMatch(s -> s.getClassName().equalsIgnoreCase(aClass));
        Subscription subscription = new Subscription(UUID.randomUUID().toString(), aClass, aCondition, aCallback, aTenantId);
        if (firstOfClass) {
            topicManager.openTopicForClass(aClass, aTenantId);
        }
        subscriptions.put(subscription.getId(), subscription);
        return subscription.getId();
    }

    @Override
    public synchronized boolean unsubscribe(String aSubscriptionId, String aTenantId) {
        // An unknown or already removed id returns false and leaves the topics unchanged.
        Subscription removed = subscriptions.remove(aSubscriptionId);
        if (removed == null) {
            return false;
        }
        // Checked after the removal, so the topic closes only when no other subscription of that
        // class, in any letter case, remains.
        if (subscriptions.values().stream().noneMatch(s -> s.getClassName().equalsIgnoreCase(removed.getClassName()))) {
            topicManager.closeTopicForClass(removed.getClassName(), aTenantId);
        }
        return true;
    }

    @Override
    public Collection<Subscription> getMatchingSubscriptions(MessageInbound aMessage, String aTenantId) {
        // Not synchronized. It sees the map as iteration finds it and returns a new list, so a
        // subscriber added during a dispatch may or may not receive that message.
        return subscriptions.values().stream().filter(s -> s.matches(aMessage)).collect(Collectors.toList());
    }

    public int getSize() {
        return subscriptions.size();
    }

    @Override
    public List<String> getSubscriptions(String aTenantId) {
        // A copy of the ids, so callers cannot change the map through it.
        return new ArrayList<>(subscriptions.keySet());
    }

    @Override
    public Subscription getSubscription(String aTenantId, String aSubscriptionId) {
        return subscriptions.get(aSubscriptionId);
    }
}
