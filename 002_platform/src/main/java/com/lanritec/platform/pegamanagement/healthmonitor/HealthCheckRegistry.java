/*
 * A check can be registered for several node types at once. It can be removed either for the given
 * types or from every type. Lookups return one type's checks, or the distinct checks across
 * several types.
 */
package com.lanritec.platform.pegamanagement.healthmonitor;

import com.lanritec.pegarules.management.healthmonitor.HealthCheck;

import java.util.Collection;
import java.util.List;

/**
 * The health checks registered by node type.
 */
public interface HealthCheckRegistry {
    void register(List<String> aNodeTypes, HealthCheck aMonitor);

    void deRegister(List<String> aNodeTypes, HealthCheck aMonitor);

    void deRegister(HealthCheck aMonitor);

    List<HealthCheck> getHealthMointors(String aNodeType);

    Collection<HealthCheck> getUniqueMonintorsForGivenNodeTypes(List<String> aNodeTypes);
}
