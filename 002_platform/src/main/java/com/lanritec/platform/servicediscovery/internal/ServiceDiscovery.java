package com.lanritec.platform.servicediscovery.internal;

import java.util.Collection;
import java.util.UUID;

/**
 * Finds the members of services, and names this node's service cluster.
 *
 * @param <T> the type of the members it hands out
 */
public interface ServiceDiscovery<T> {
    /** This node's member of the service, or null when this node has not registered it. */
    Member getLocalMemberByServiceName(String aServiceName);

    /** The name of the cluster this node's services serve in (setting cluster/name). */
    String getPegaServiceClusterIdentifier();

    /** The members (cluster members) that run the service of the name. */
    Collection<T> getMembersByServiceName(String aServiceName);

    /** The member of the id if it runs the service of the name, else null. */
    T getMemberByUUIDAndServiceName(UUID aUUID, String aServiceName);
}
