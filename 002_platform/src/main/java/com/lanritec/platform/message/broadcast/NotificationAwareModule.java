package com.lanritec.platform.message.broadcast;

/**
 * A subscriber: receives the messages that match its subscription.
 */
public interface NotificationAwareModule {
    void onMessage(MessageInbound aMessage, Subscription aSubscription);
}
