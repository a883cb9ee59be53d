package com.lanritec.platform.servicediscovery.internal;

/**
 * Finds the members of services, and names this node's service cluster.
 */
public interface ServiceDiscovery {
    /** This node's member of the service, or null when this node has not registered it. */
    Member getLocalMemberByServiceName(String aServiceName);

    /** The name of the cluster this node's services serve in (setting cluster/name). */
    String getPegaServiceClusterIdentifier();
}
