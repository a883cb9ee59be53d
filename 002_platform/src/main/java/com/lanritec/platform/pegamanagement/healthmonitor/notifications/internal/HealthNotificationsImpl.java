package com.lanritec.platform.pegamanagement.healthmonitor.notifications.internal;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.lanritec.bushe.event.EventBus;
import com.lanritec.pegarules.management.healthmonitor.HealthCheckResponse;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthNotifications;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthStatusAggregator;
import com.lanritec.platform.pegamanagement.healthmonitor.notifications.HealthNotification;
import com.lanritec.platform.pegamanagement.healthmonitor.notifications.HealthNotificationListener;

/**
 * Delivers health notifications through the EventBus. After delivery, it records any failed
 * response a listener attached to the event with the status aggregator.
 */
public class HealthNotificationsImpl implements HealthNotifications {

    private static final String VERSION = ModuleVersion.register("$Id: HealthNotificationsImpl.java$");
    private static final LogHelper oLog = new LogHelper(HealthNotificationsImpl.class);
    private HealthStatusAggregator mStatusService;

    @Inject
    public HealthNotificationsImpl(HealthStatusAggregator aStatusService) {
        mStatusService = aStatusService;
    }

    /**
     * Register the <code>handler</code> for events of eventType  <code>eventType</code>
     * On receipt of event , the handler is  executed
     *
     * @param eventType
     * @param aHandler
     */
    @Override
    public <T extends HealthNotification> boolean subscribe(Class<T> eventType, HealthNotificationListener<T> aHandler) {

        handleNulls(eventType, aHandler);

        boolean status = false;
        // The handler receives only events of exactly this class, not subclasses. The bus holds it
        // by a strong reference, so it stays registered until unsubscribed.
        status = EventBus.subscribeExactlyStrongly(eventType, aHandler);
        oLog.debug("Subscribe status %b for eventtype %s and handler %s ", status, eventType, aHandler);
        return status;
    }

    /**
     * Un-Register the <code>handler</code> for events of eventType  <code>eventType</code>
     * No-Op if not registered
     *
     * @param eventType
     * @param aHandler
     */
    @Override
    public <T extends HealthNotification> boolean unsubscribe(Class<T> eventType, HealthNotificationListener<T> aHandler) {
        handleNulls(eventType, aHandler);
        boolean status = false;
        // Matching is exact, so the same event class used for subscribe must be passed here.
        status = EventBus.unsubscribeExactly(eventType, aHandler);
        oLog.debug("Subscribe status %b for eventtype %s and handler %s ", status, eventType, aHandler);
        return status;
    }

    /**
     * EventTypeand Handler are required , if either is null throw exception
     *
     * @param eventType
     * @param aHandler
     */
    private <T extends HealthNotification> void handleNulls(Class<T> eventType, HealthNotificationListener<T> aHandler) {
        // Null arguments raise IllegalArgumentException before the bus is touched.
        Preconditions.checkArgument(eventType != null, "EventType for Handler %s is null", aHandler);
        Preconditions.checkArgument(aHandler != null, "Handler for EventType %s is null", eventType);
    }

    /**
     * Broadcast the event <code>aEvent</code> to subscribers.
     * If response [aEvent.getResponse] is set and there is failure ,
     * the status  service is recorded with failed response
     *
     * @param aEvent
     */
    @Override
    public <T extends HealthNotification> void publish(T aEvent) {

        Preconditions.checkArgument(aEvent != null, "Event is null");
        // The response is read after publish because listeners attach it while handling the event.
        EventBus.publish(aEvent);
        oLog.debug("Received event %s", aEvent.getClass().getCanonicalName());
        HealthCheckResponse response = aEvent.getResponse();
        // A null response or a successful one records nothing.
        if (null != response && !response.isSuccess()) {
            oLog.warn("Received failed response for %s.Response: %s", aEvent.getClass().getCanonicalName(), response);
            mStatusService.recordStatus(response, false);
        }
    }
}
