package com.lanritec.platform.message.broadcast;

/**
 * A broadcast message as it arrives: its class, its tenant and its JSON context.
 */
public interface MessageInbound {
    String getClassName();

    String getTenantId();

    String getContext();
}
