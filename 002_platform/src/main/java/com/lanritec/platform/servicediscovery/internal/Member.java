package com.lanritec.platform.servicediscovery.internal;

/**
 * A member of the cluster as service discovery sees it.
 */
public interface Member {
}
