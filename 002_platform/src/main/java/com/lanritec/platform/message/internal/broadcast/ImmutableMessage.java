/*
 * Takes a snapshot of an incoming message for subscribers: the three values are read once and
 * never change afterwards.
 */
package com.lanritec.platform.message.internal.broadcast;

import com.lanritec.platform.message.broadcast.MessageInbound;

/**
 * A received message as the subscribers see it: read-only.
 */
final class ImmutableMessage implements MessageInbound {
    private final String className;
    private final String tenantId;
    private final String context;

    /**
     * Reading the values here means a BroadcastMessage's class name is parsed from its JSON once,
     * and a context that is not JSON makes construction fail.
     */
    ImmutableMessage(MessageInbound aMessage) {
        className = aMessage.getClassName();
        tenantId = aMessage.getTenantId();
        context = aMessage.getContext();
    }

    @Override
    public String getClassName() {
        return className;
    }

    @Override
    public String getTenantId() {
        return tenantId;
    }

    @Override
    public String getContext() {
        return context;
    }

    @Override
    public String toString() {
        return "ImmutableMessage{class=" + className + ", tenant=" + tenantId + ", context=" + context + "}";
    }
}
