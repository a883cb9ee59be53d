package com.lanritec.platform.servicediscovery.internal;

import java.net.InetAddress;
import java.util.Set;
import java.util.UUID;

/**
 * A member of the cluster as service discovery sees it.
 */
public interface Member {
    UUID getUuid();

    InetAddress getInetAddress();

    String getNodeId();

    String getAddress();

    int getPort();

    String getHostname();

    String getServiceVersion();

    boolean isActiveMember();

    boolean isClientMode();

    Set<String> getTags();
}
