/*
 * Builds one notification stack per JVM from the core message. A listener feeds a topic manager,
 * which backs a subscription manager, and the engine uses all of them. The monitor watches the
 * subscription manager. Callers reach the parts through getInstance.
 */
package com.lanritec.platform.message.internal.broadcast;

import com.lanritec.platform.message.CoreMessage;
import com.lanritec.platform.message.MessageAPI;
import com.lanritec.platform.message.internal.broadcast.subscription.MultiTenantSubscriptionManager;
import com.lanritec.platform.message.internal.broadcast.subscription.SubscriptionManager;
import com.lanritec.platform.message.internal.monitor.NotificationMonitorService;

/**
 * Builds the notification solution over the core message: the listener, the topic manager, the
 * subscription manager, the engine (registered with the listener) and the monitor. The node serves
 * one tenant, so topics are not kept per tenant.
 */
public final class NotificationModule {
    /**
     * Volatile so that the double-checked locking in getInstance never publishes a partly built
     * module to another thread.
     */
    private static volatile NotificationModule instance;

    private final NotificationEngine notificationEngine;
    private final SubscriptionManager subscriptionManager;
    private final NotificationMonitorService notificationMonitorService;

    /**
     * The listener has to exist before the topic manager, which needs it, while the engine needs
     * the topic manager. So the engine is attached to the listener only after it is built, and
     * messages arriving before that line have no engine registered.
     */
    private NotificationModule(MessageAPI aCoreMessage) {
        NotificationListener listener = new NotificationListener();
        TopicManager topicManager = new TopicManager(aCoreMessage, listener, false);
        subscriptionManager = new MultiTenantSubscriptionManager(topicManager);
        notificationEngine = new NotificationEngine(aCoreMessage, topicManager, subscriptionManager, false);
        listener.registerNotificationEngine(notificationEngine);
        notificationMonitorService = new NotificationMonitorService(subscriptionManager);
    }

    /**
     * Lazily built on first call. The second null check inside the lock stops two racing threads
     * from each building a module.
     */
    public static NotificationModule getInstance() {
        if (instance == null) {
            synchronized (NotificationModule.class) {
                if (instance == null) {
                    instance = new NotificationModule(CoreMessage.getInstance());
                }
            }
        }
        return instance;
    }

    public NotificationEngine getNotificationEngine() {
        return notificationEngine;
    }

    public SubscriptionManager getSubscriptionManager() {
        return subscriptionManager;
    }

    public NotificationMonitorService getNotificationMonitorService() {
        return notificationMonitorService;
    }
}
