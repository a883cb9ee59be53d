package com.lanritec.platform.servicediscovery.internal;

/**
 * Finds the members of services.
 */
public interface ServiceDiscovery {
    /** This node's member of the service, or null when this node has not registered it. */
    Member getLocalMemberByServiceName(String aServiceName);
}
