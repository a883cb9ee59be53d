package com.lanritec.platform.message.broadcast;

/**
 * Decides whether a message of the subscribed class is for the subscriber.
 */
public interface SubscriptionCondition {
    boolean isSatisfied(MessageInbound aMessage);
}
