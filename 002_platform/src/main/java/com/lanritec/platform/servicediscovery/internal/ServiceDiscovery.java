package com.lanritec.platform.servicediscovery.internal;

import java.util.Collection;

/**
 * Finds the members of services.
 */
public interface ServiceDiscovery<T> {
    /** The members that run the service of the name. */
    Collection<T> getMembersByServiceName(String aServiceName);
}
