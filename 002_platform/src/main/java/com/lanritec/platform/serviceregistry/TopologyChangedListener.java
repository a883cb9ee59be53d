package com.lanritec.platform.serviceregistry;

import com.google.common.collect.ImmutableSet;

/**
 * Told when the live services of a name change.
 */
public interface TopologyChangedListener {
    void onChange(ImmutableSet<ServiceDefinition> aOld, ImmutableSet<ServiceDefinition> aCurrent);
}
