package com.lanritec.platform.message.broadcast;

import com.lanritec.pegarules.session.external.serverpush.monitor.ISubscription;

/**
 * A subscriber's interest in the messages of a class (and tenant) that satisfy its condition.
 */
public final class Subscription implements ISubscription {
    private final String id;
    private final String className;
    private final SubscriptionCondition condition;
    private final NotificationAwareModule callback;
    private final String tenantId;

    public Subscription(String aId, String aClassName, SubscriptionCondition aCondition, NotificationAwareModule aCallback, String aTenantId) {
        id = aId;
        className = aClassName;
        condition = aCondition;
        callback = aCallback;
        tenantId = aTenantId;
    }

    public String getId() {
        return id;
    }

    public String getClassName() {
        return className;
    }

    public NotificationAwareModule getCallback() {
        return callback;
    }

    /** True when the message is of this subscription's class and satisfies its condition (if any). */
    public boolean matches(MessageInbound aMessage) {
        return className.equalsIgnoreCase(aMessage.getClassName()) && (condition == null || condition.isSatisfied(aMessage));
    }

    @Override
    public String toString() {
        return "Subscription{id=" + id + ", class=" + className + ", tenant=" + tenantId + "}";
    }
}
