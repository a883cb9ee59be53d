package com.lanritec.platform.message.broadcast;

import java.io.Serializable;

/**
 * A broadcast message to be published: it goes on the topic of its class and tenant.
 */
public interface MessageOutbound extends Serializable {
    String getClassName();

    String getTenantId();
}
