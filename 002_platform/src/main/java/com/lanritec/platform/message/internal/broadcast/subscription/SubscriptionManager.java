/*
 * Declares how broadcast subscriptions are kept. subscribe returns an id, and that id with a
 * tenant is what unsubscribe and getSubscription take. getMatchingSubscriptions chooses the
 * subscribers for an incoming message.
 */
package com.lanritec.platform.message.internal.broadcast.subscription;

import com.lanritec.platform.message.broadcast.MessageInbound;
import com.lanritec.platform.message.broadcast.NotificationAwareModule;
import com.lanritec.platform.message.broadcast.Subscription;
import com.lanritec.platform.message.broadcast.SubscriptionCondition;

import java.util.Collection;
import java.util.List;

/**
 * Keeps the subscriptions to broadcast messages.
 */
public interface SubscriptionManager {
    /**
     * The returned id is the only handle for later unsubscribing or lookup.
     */
    String subscribe(String aClass, SubscriptionCondition aCondition, NotificationAwareModule aCallback, String aTenantId);

    boolean unsubscribe(String aSubscriptionId, String aTenantId);

    Collection<Subscription> getMatchingSubscriptions(MessageInbound aMessage, String aTenantId);

    List<String> getSubscriptions(String aTenantId);

    Subscription getSubscription(String aTenantId, String aSubscriptionId);
}
