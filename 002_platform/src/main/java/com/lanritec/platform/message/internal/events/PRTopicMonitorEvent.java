/*
 * An immutable record of one topic event for the notification monitor. It carries the event kind,
 * tenant and topic, plus a message size that only a published message's event sets.
 */
package com.lanritec.platform.message.internal.events;

import com.lanritec.platform.message.internal.monitor.NotificationMonitorService;

/**
 * Something that happened to a topic, for the notification monitor: its kind, tenant, topic and,
 * for a published message, the message's size.
 */
public class PRTopicMonitorEvent {
    private final NotificationMonitorService.MonitorEventType eventType;
    private final String tenantId;
    private final String topicName;
    /**
     * Zero for every event made with the three-argument constructor.
     */
    private final int messageSize;

    /**
     * For events that carry no message, such as a topic opening or closing, so the size defaults
     * to 0.
     */
    public PRTopicMonitorEvent(NotificationMonitorService.MonitorEventType aEventType, String aTenantId, String aTopicName) {
        this(aEventType, aTenantId, aTopicName, 0);
    }

    public PRTopicMonitorEvent(NotificationMonitorService.MonitorEventType aEventType, String aTenantId, String aTopicName, int aMessageSize) {
        eventType = aEventType;
        tenantId = aTenantId;
        topicName = aTopicName;
        messageSize = aMessageSize;
    }

    public NotificationMonitorService.MonitorEventType getEventType() {
        return eventType;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getTopicName() {
        return topicName;
    }

    public int getMessageSize() {
        return messageSize;
    }
}
