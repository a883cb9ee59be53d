package com.lanritec.platform.pegamanagement.healthmonitor;

import com.lanritec.platform.pegamanagement.healthmonitor.notifications.HealthNotification;
import com.lanritec.platform.pegamanagement.healthmonitor.notifications.HealthNotificationListener;

/**
 * Health notifications: listeners by notification class, and publishing to them.
 */
public interface HealthNotifications {
    <T extends HealthNotification> boolean subscribe(Class<T> eventType, HealthNotificationListener<T> aHandler);

    <T extends HealthNotification> boolean unsubscribe(Class<T> eventType, HealthNotificationListener<T> aHandler);

    <T extends HealthNotification> void publish(T aEvent);
}
